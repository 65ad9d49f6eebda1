/*
 * Stand-in for the phonefromhere IAX audio base (outside library, not served).
 */
package com.phonefromhere.plain.iax;

import com.phonefromhere.softphone.AudioException;
import com.phonefromhere.softphone.AudioFace;
import com.phonefromhere.softphone.StampedAudio;
import com.phonefromhere.softphone.GenericSoftphone;

import javax.sound.sampled.AudioFormat;

public abstract class AbstractAudio implements AudioFace {

    /**
     * the format of the codec the call uses; its sample rate is in Hz
     */
    protected AudioFormat codec;

    @Override
    public void init(long codec, int latency) throws AudioException {
        if (codec != GenericSoftphone.OPUS) {
            throw new AudioException("codec not supported " + codec);
        }
        this.codec = new AudioFormat(48000, 16, 1, true, false);
    }

    public StampedAudio getCleanStampedAudio() {
        return new StampedAudio();
    }
}
