/*
 * Stand-in for the phono audio library's Opus settings holder (outside library, not served).
 */
package com.phono.audio.codec;

public class OpusCodec {

    public enum Application {
        VOIP, AUDIO
    }

    public enum SampleRate {
        FM(24000), HD(48000);

        public final int Value;

        SampleRate(int v) {
            Value = v;
        }
    }

    public static SampleRate PHONOSAMPLERATE = SampleRate.HD;
    public static Application PHONOAPPLICATION = Application.VOIP;
}
