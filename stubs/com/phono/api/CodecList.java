/*
 * Stand-in for the phono API's codec list (outside library, not served).
 * Opus is the only codec; its RTP clock is always 48 kHz.
 */
package com.phono.api;

import com.phono.applet.audio.phone.PhonoAudioShim;

public class CodecList {

    public static final long OPUS = 1L << 32;

    private final Codec[] codecs = {new Codec("OPUS", OPUS)};

    public CodecList(PhonoAudioShim audio) {
    }

    public Codec[] getCodecs() {
        return codecs;
    }

    /**
     * @return RTP clock samples per millisecond for the codec
     */
    public static int getFac(long codecId) {
        return codecId == OPUS ? 48 : 8;
    }
}
