/*
 * Stand-in for the phono audio library's Opus codec (outside library, not served).
 * Mono 16-bit PCM, encoded and decoded by Concentus. The statics are read when an
 * instance is made, so set them first.
 */
package com.phono.audio.codec.opus;

import com.phono.audio.AudioException;
import com.phono.audio.codec.CodecFace;
import com.phono.audio.codec.OpusCodec;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class PureOpusCodec implements CodecFace {

    public static int FRAMEINTERVAL = 10;
    public static OpusCodec.SampleRate PHONOSAMPLERATE = OpusCodec.SampleRate.HD;
    public static OpusCodec.Application PHONOAPPLICATION = OpusCodec.Application.VOIP;

    private final int interval;
    private final int rate;
    private final OpusEncoder enc;
    private final OpusDecoder dec;
    private final byte[] obuf = new byte[1275];

    public PureOpusCodec() throws AudioException {
        interval = FRAMEINTERVAL;
        rate = PHONOSAMPLERATE.Value;
        OpusApplication app = PHONOAPPLICATION == OpusCodec.Application.AUDIO ? OpusApplication.OPUS_APPLICATION_AUDIO
                : OpusApplication.OPUS_APPLICATION_VOIP;
        try {
            enc = new OpusEncoder(rate, 1, app);
            dec = new OpusDecoder(rate, 1);
        } catch (OpusException x) {
            throw new AudioException("opus setup failed", x);
        }
    }

    @Override
    public int getFrameInterval() {
        return interval;
    }

    public int getSampleRate() {
        return rate;
    }

    /**
     * @return samples in one frame
     */
    public int getFrameSize() {
        return rate * interval / 1000;
    }

    public synchronized byte[] encode(short[] pcm) throws AudioException {
        try {
            int len = enc.encode(pcm, 0, getFrameSize(), obuf, 0, obuf.length);
            byte[] ret = new byte[len];
            System.arraycopy(obuf, 0, ret, 0, len);
            return ret;
        } catch (OpusException x) {
            throw new AudioException("opus encode failed", x);
        }
    }

    public synchronized short[] decode(byte[] data) throws AudioException {
        short[] pcm = new short[rate * 120 / 1000];
        try {
            int n = dec.decode(data, 0, data.length, pcm, 0, pcm.length, false);
            short[] ret = new short[n];
            System.arraycopy(pcm, 0, ret, 0, n);
            return ret;
        } catch (OpusException x) {
            throw new AudioException("opus decode failed", x);
        }
    }

    public synchronized void decoderReset() {
        dec.resetState();
    }
}
