/*
 * Stand-in for the phonefromhere IAX softphone's audio callback (outside library, not served).
 */
package com.phonefromhere.softphone;

public interface AudioReceiver {

    /**
     * avail bytes of audio are ready to be read from af
     */
    void newAudioDataReady(AudioFace af, int avail);
}
