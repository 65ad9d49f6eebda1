/*
 * Stand-in for the phono audio library's codec interface (outside library, not served).
 */
package com.phono.audio.codec;

public interface CodecFace {

    /**
     * @return milliseconds of audio per frame
     */
    int getFrameInterval();
}
