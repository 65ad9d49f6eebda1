package pe.pi.client.endpoints.rtmedia;

import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.codec.opus.PureOpusCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import static org.junit.Assert.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.SliceConnect;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

/**
 * The audio endpoints and mains, with the sound device stand-in (Surefire's HOME holds it).
 */
public class AudioTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts main in its own JVM with the given HOME.
     */
    static Process java(Class<?> main, String home) throws Exception {
        // Runs the class in a child JVM on this classpath. stderr is merged, so all output is read
        // from getInputStream.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true);
        // HOME decides which sound device the child finds.
        pb.environment().put("HOME", home);
        return pb.start();
    }

    @Test
    public void rawdioMainEchoesMicToSpeakerUntilKilled() throws Exception {
        Process p = java(Rawdio.class, System.getenv("HOME"));
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String l;
        // Reads until a frame is written. If output ends first, l is null and the assert fails.
        while ((l = r.readLine()) != null && !l.contains("writing audio frame bs=1600")) {
        }
        assertNotNull(l);
        p.destroy();
        // destroy sends SIGTERM, and a JVM ended by it exits with 128 + 15 = 143.
        assertEquals(143, p.waitFor());
    }

    @Test
    public void rawdioMicThreadEndsWhenClosedOrWhenSendingFails() throws Exception {
        // A mic thread is named "<name>-rec". It must end both after close and after send throws.
        new Rawdio("closed", null).close(null);
        new Rawdio("failing", null) {
            @Override
            protected void send(byte[] frame) throws Exception {
                throw new IOException("stream gone");
            }
        };
        for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("(closed|failing)-rec")); i++) {
            Thread.sleep(100);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("(closed|failing)-rec")));
    }

    @Test
    public void mainsListMixersAndBuildCodecsWithAndWithoutDevice() throws Exception {
        Process p = java(AlsaSrtp.class, System.getenv("HOME"));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("\"mixers\":[{\"name\":\"default [default]\""));
        // An empty HOME gives no sound device, yet the main must still exit 0 and print no
        // exception.
        p = java(AudioSrtp.class, tmp.newFolder().getPath());
        out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("\"mixers\":[]") && !out.contains("Exception"));
    }

    @Test
    public void flipPropsKeepsKeysOnTheDtlsClientSwapsThemOnTheServer() throws Exception {
        SliceConnect sc = new SliceConnect(new JksCertMaker(tmp.newFolder().getPath()), new DummyScreen());
        SliceConnectJSON ice = new SliceConnectJSON(sc);
        AudioRelay relay = new AudioRelay(new DummyStream(null, 0), "rtpmic", new DummyScreen());
        relay.setICE(ice);
        Properties[] k = {new Properties(), new Properties()};
        for (boolean client : new boolean[]{true, false}) {
            sc.setDtlsClientRole(client);
            // The static and instance forms must agree and return the same Properties objects, not
            // copies. The order is kept for the DTLS client and swapped for the server.
            for (Properties[] f : new Properties[][]{AbstractRelay.flipProps(k, ice), relay.flipProps(k)}) {
                assertSame(k[client ? 0 : 1], f[0]);
                assertSame(k[client ? 1 : 0], f[1]);
            }
        }
    }

    @Test
    public void opusRoundTripThroughCodecListsCodec() throws Exception {
        PhonoAudioShim shim = new PhonoAudioShim();
        Codec opus = null;
        for (Codec c : new CodecList(shim).getCodecs()) {
            // Keeps the last codec named OPUS. If none is found, the next line throws a
            // NullPointerException.
            opus = "OPUS".equals(c.name) ? c : opus;
        }
        assertEquals(48, CodecList.getFac(opus.iaxcn));
        shim.init(opus.iaxcn, 100);
        PureOpusCodec codec = (PureOpusCodec) shim.getCodec(shim.getCodec());
        int n = codec.getFrameSize();
        // 48 samples per millisecond, so a 20 ms interval gives 960 samples a frame.
        assertEquals(48 * shim.getFrameInterval(), n);
        short[] out = null;
        // a 1 kHz tone; once the codec has settled a decoded frame has its level and pitch
        for (int f = 0; f < 20; f++) {
            short[] pcm = new short[n];
            for (int i = 0; i < n; i++) {
                // The phase runs on across frames through f * n + i, so the tone has no jump at
                // frame edges.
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
        // A sine with peak 8000 has an rms of 8000/√2 ≈ 5657; the bounds leave room for codec
        // loss.
        assertTrue("rms " + rms, rms > 4000 && rms < 7500);
        // A 1 kHz tone crosses zero twice a millisecond, so a 20 ms frame has about 40 crossings,
        // give or take 2.
        assertEquals(2 * shim.getFrameInterval(), crossings, 2);
    }
}
