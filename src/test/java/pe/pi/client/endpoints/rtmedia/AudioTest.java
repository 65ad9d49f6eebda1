package pe.pi.client.endpoints.rtmedia;

import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.codec.opus.PureOpusCodec;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The audio endpoints and mains, with the sound device stand-in (Surefire's HOME holds it).
 */
public class AudioTest {

    @Test
    public void opusRoundTripThroughCodecListsCodec() throws Exception {
        PhonoAudioShim shim = new PhonoAudioShim();
        Codec opus = null;
        for (Codec c : new CodecList(shim).getCodecs()) {
            opus = "OPUS".equals(c.name) ? c : opus;
        }
        assertEquals(48, CodecList.getFac(opus.iaxcn));
        shim.init(opus.iaxcn, 100);
        PureOpusCodec codec = (PureOpusCodec) shim.getCodec(shim.getCodec());
        int n = codec.getFrameSize();
        assertEquals(48 * shim.getFrameInterval(), n);
        short[] out = null;
        // a 1 kHz tone; once the codec has settled a decoded frame has its level and pitch
        for (int f = 0; f < 20; f++) {
            short[] pcm = new short[n];
            for (int i = 0; i < n; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (f * n + i) / 48000.0));
            }
            byte[] enc = codec.encode(pcm);
            assertTrue(enc.length > 0 && enc.length < n);
            out = codec.decode(enc);
        }
        shim.destroy();
        assertEquals(n, out.length);
        double sq = 0;
        int crossings = 0;
        for (int i = 0; i < n; i++) {
            sq += out[i] * (double) out[i];
            crossings += (i > 0 && (out[i] < 0) != (out[i - 1] < 0)) ? 1 : 0;
        }
        double rms = Math.sqrt(sq / n);
        assertTrue("rms " + rms, rms > 4000 && rms < 7500);
        assertEquals(2 * shim.getFrameInterval(), crossings, 2);
    }
}
