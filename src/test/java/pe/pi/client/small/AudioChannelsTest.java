package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.audio.codec.opus.PureOpusCodec;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.rdv.RendezvousServer;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.small.ThreadedAssociation;

/**
 * The audio channel jobs: Slapp as the device (its own process and directory, the sound device
 * stand-in as HOME, open to the public), a far peer in this JVM built from the project's classes.
 */
public class AudioChannelsTest {

    /**
     * Class-wide, since one device process serves every test here.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static RendezvousServer rdv;
    static JobsTest.Proc dev;
    static String print;
    Far far;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Port 0 takes a free port; the property points this JVM's far peer at the same server the
        // device uses.
        rdv = new RendezvousServer(0);
        rdv.start();
        System.setProperty("pi.pe.client.wsuri", "ws://127.0.0.1:" + rdv.getPort() + "/websocket/?finger=");
        // The device runs on this test's classpath in a folder of its own; the tests match its
        // debug log lines, so the level must keep them printed.
        dev = new JobsTest.Proc(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dpi.pe.client.public=true", "-Dpi.pe.client.debug=5",
                "-Dpi.pe.client.wsuri=" + System.getProperty("pi.pe.client.wsuri"), "pe.pi.client.small.Slapp")
                .directory(tmp.newFolder()).redirectErrorStream(true).start());
        // The device's fingerprint and nonce, which every Far connects to.
        print = dev.waitFor("INFO (\\w{64}:\\w+)");
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        dev.p.destroyForcibly();
        rdv.stop();
    }

    @After
    public void hangUp() {
        // Each test makes a fresh Far, so its association is closed after every test.
        far.a.close();
    }

    @Test
    public void rawdioSendsFramesAndPlaysWhatItGets() throws Exception {
        far = new Far("Rawdio");
        byte[] frame = far.bin.poll(20, TimeUnit.SECONDS);
        assertEquals(1600, frame.length);
        // A silent frame of the same size goes back; the device's log confirms it was written.
        far.s.send(new byte[1600]);
        dev.waitFor("(writing audio frame bs=1600)");
    }

    @Test
    public void alsaOpusBothWaysStampedBySeqno() throws Exception {
        far = new Far("alsa");
        assertEquals("offer", far.ask("{\"type\":\"upgrade\"}").getString("type"));
        // The reply kept by ask carries the payload type offered: 111, as srtp() expects.
        assertEquals("111", far.reply.getJsonObject("info").getString("vtype"));
        // Keys are in place before the answer, so nothing the device sends after it is missed.
        far.srtp();
        assertEquals("ok", far.ask("{\"type\":\"answer\"}").getString("type"));
        // seqno 1000 at 10 ms a frame is played at 10000 ms
        far.send(1000, 20);
        far.heard(20);
        dev.waitFor("(played frame at 10000 ms)");
        // 20 frames from seqno 1000 end at 1019, played at 10190 ms.
        dev.waitFor("(played frame at 10190 ms)");
    }

    @Test
    public void audioOpusBothWaysAndGain() throws Exception {
        far = new Far("audio");
        assertEquals("offer", far.ask("{\"type\":\"upgrade\"}").getString("type"));
        far.srtp();
        // Here the frames go out before the answer; 3019 plays at 30190 ms.
        far.send(3000, 20);
        assertEquals("ok", far.ask("{\"type\":\"answer\"}").getString("type"));
        far.heard(20);
        dev.waitFor("(played frame at 30190 ms)");
        far.s.send("{\"command\":\"gain\",\"value\":0.5}");
        dev.waitFor("(playback gain 0.5)");
    }

    /**
     * A far peer on the given label: Opus over SRTP both ways once srtp() has run.
     */
    static class Far implements ICEAssociationListener, SCTPByteStreamListener {

        final String label;
        final BlockingQueue<JsonObject> json = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> bin = new LinkedBlockingQueue<>();
        /**
         * Filled on the transport's thread while the test thread reads it.
         */
        final List<long[]> got = Collections.synchronizedList(new ArrayList<>());
        final PureOpusCodec opus = new PureOpusCodec();
        /**
         * Set from the association callback and polled on the constructor's thread.
         */
        volatile SliceConnectJSON ice;
        volatile SCTPStream s;
        ThreadedAssociation a;
        ICESRTP srtp;
        JsonObject reply;

        Far(String label) throws Exception {
            this.label = label;
            JksCertMaker c = new JksCertMaker(tmp.newFolder().getPath());
            RDVSocket socket = App.mkSocket(c, new DummyScreen(), false, this);
            // This peer serves no labels of its own.
            socket.setFunMapper((l, st) -> null);
            socket.connectTo(print);
            socket.makeWs(App.mkURI(c));
            // Up to 30 s for the stream to the device to open.
            for (int i = 0; i < 300 && (s == null || !s.OutboundIsOpen()); i++) {
                Thread.sleep(100);
            }
        }

        /**
         * Up to 20 s for the reply, null if none; it is also kept in reply for later checks.
         */
        JsonObject ask(String q) throws Exception {
            s.send(q);
            reply = json.poll(20, TimeUnit.SECONDS);
            return reply;
        }

        /**
         * Keys as the DTLS client (this side offers), decodes each packet of type 111 that
         * arrives; keeps {RTP stamp, index, samples}.
         */
        void srtp() {
            // flipProps turns the transport's key sets round to this side's roles.
            Properties[] flip = AbstractRelay.flipProps(ice.extractCryptoProps(), ice);
            srtp = new ICESRTP(1, 111, flip[0], flip[1]);
            srtp.setICE(ice);
            srtp.setRTPDataSink((d, stamp, idx) -> {
                try {
                    got.add(new long[]{stamp, idx, opus.decode(d).length});
                } catch (Exception x) {
                    // -1 marks a frame that would not decode, so heard fails on it rather than the
                    // sink throwing.
                    got.add(new long[]{stamp, idx, -1});
                }
            });
            // Packets that fail to parse or authenticate are dropped without stopping the
            // transport.
            ice.getCDT().getTransport().onRTP = e -> {
                try {
                    srtp.parseICEPacket(((RTCRtpPacket) e).data);
                } catch (Exception x) {
                }
            };
        }

        /**
         * n frames of one tone with seqnos from seq; stamps step 480, one 10 ms frame at 48 kHz,
         * and the sleep paces them near real time.
         */
        void send(int seq, int n) throws Exception {
            short[] pcm = new short[opus.getFrameSize()];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < pcm.length; j++) {
                    // j / 8.0 gives about 50 samples a cycle, near 955 Hz at 48 kHz.
                    pcm[j] = (short) (8000 * Math.sin(j / 8.0));
                }
                srtp.sendPacket(opus.encode(pcm), 480L * i, (char) (seq + i), 111, false);
                Thread.sleep(10);
            }
        }

        /**
         * n frames decoded here, stamped 48 a millisecond of a 10 ms frame per index.
         */
        void heard(int n) throws Exception {
            // Up to 10 s for n frames.
            for (int i = 0; i < 100 && got.size() < n; i++) {
                Thread.sleep(100);
            }
            assertTrue(got.size() >= n);
            long[] f = got.get(0), l = got.get(n - 1);
            assertEquals(480, f[2]);
            assertEquals(480, l[2]);
            // Stamps must follow indexes, not arrival: indexes 5 and 24 must be 9120 ticks apart.
            assertEquals(480 * (l[1] - f[1]), l[0] - f[0]);
        }

        @Override
        public void onAssociated(Association as, SliceConnectJSON i) {
            try {
                ice = i;
                a = (ThreadedAssociation) as;
                SCTPStream st = as.mkStream(label);
                st.setSCTPStreamListener(this);
                s = st;
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        }

        @Override
        public void onMessage(SCTPStream st, String m) {
            json.add(Json.createReader(new StringReader(m)).readObject());
        }

        @Override
        public void onMessage(SCTPStream st, byte[] m) {
            bin.add(m);
        }

        @Override
        public void onAssociated(Association as) {
        }

        @Override
        public void onDisAssociated(Association as) {
        }

        @Override
        public void onDCEPStream(SCTPStream st, String l, int t) {
        }

        @Override
        public void onRawStream(SCTPStream st) {
        }

        @Override
        public void close(SCTPStream st) {
        }
    }
}
