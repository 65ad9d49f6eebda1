package pe.pi.client.small;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import biz.source_code.base64Coder.Base64Coder;

import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.SRTCPProtocolImpl;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.rdv.RendezvousServer;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.Hexer;

/**
 * The relay jobs: a RelayDevice process in a folder holding the relay's program (a python script),
 * and a far peer in this JVM that opens the label, upgrades, answers and decrypts with the keys of
 * its own DTLS transport.
 */
public class RelayJobsTest {

    /**
     * Each relay program is a Python script written into the device's folder under the label's
     * name.
     */
    static final String HEAD = "#!/usr/bin/env python3\nimport socket, struct, sys, threading, time\n"
            + "s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)\n";
    /**
     * Sends RTP of type 96, seqno n, stamp n * 3000 and ssrc 1234 to the port in its first
     * argument, arriving as "eframe" n; each line the device writes to its stdin is appended to
     * bwe.txt.
     */
    static final String VIDEO = HEAD + "def bwe():\n    for line in sys.stdin:\n        open('bwe.txt', 'a').write(line.strip() + '\\n')\n"
            + "threading.Thread(target=bwe, daemon=True).start()\nfor n in range(1, 1200):\n"
            + "    s.sendto(struct.pack('!BBHII', 0x80, 96, n, n * 3000, 1234) + b'\\x65frame%d' % n, ('127.0.0.1', int(sys.argv[1])))\n"
            + "    time.sleep(0.05)\n";
    /**
     * Colon-separated fields 2 and 4 of the argument are the port to bind and the port to send to;
     * type 111, stamps step 960, ssrc 4321. What arrives goes to heard.txt without its 12-byte
     * header; the 50 ms timeout paces the loop.
     */
    static final String MIC = HEAD + "u = sys.argv[1].split(':')\ns.bind(('127.0.0.1', int(u[2])))\ns.settimeout(0.05)\n"
            + "for n in range(1200):\n    s.sendto(struct.pack('!BBHII', 0x80, 111, n, n * 960, 4321) + b'mic%d' % n, ('127.0.0.1', int(u[4])))\n"
            + "    try:\n        open('heard.txt', 'ab').write(s.recv(2048)[12:] + b'\\n')\n    except socket.timeout:\n        pass\n";
    /**
     * Records its arguments and sends bare datagrams to the host and port in arguments 5 and 6.
     */
    static final String GST = HEAD + "open('args.txt', 'w').write(' '.join(sys.argv[1:]))\nfor n in range(1200):\n"
            + "    s.sendto(b'\\x80\\x60gst%d' % n, (sys.argv[5], int(sys.argv[6])))\n    time.sleep(0.05)\n";

    static RendezvousServer rdv;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<Process> procs = new ArrayList<>();
    File dev;

    @BeforeClass
    public static void startRdv() throws Exception {
        rdv = new RendezvousServer(0);
        rdv.start();
        // Set before any child starts, so connect can pass it on.
        System.setProperty("pi.pe.client.wsuri", "ws://127.0.0.1:" + rdv.getPort() + "/websocket/?finger=");
    }

    @AfterClass
    public static void stopRdv() throws Exception {
        rdv.stop();
    }

    @After
    public void killAll() {
        for (Process p : procs) {
            // The relay programs are children of the device JVM; they are ended first so none
            // outlives the test holding its port.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    /**
     * The far peer: one association with the device and one stream on the label. Media of the
     * given type is decrypted into got as "payload@index"; raw keeps whole datagrams instead.
     */
    class Far implements ICEAssociationListener, SCTPStreamListener {

        final String label;
        final BlockingQueue<JsonObject> msgs = new LinkedBlockingQueue<>();
        final BlockingQueue<String> got = new LinkedBlockingQueue<>(), rtcp = new LinkedBlockingQueue<>();
        final CountDownLatch up = new CountDownLatch(1);
        SliceConnectJSON ice;
        SCTPStream s;
        ICESRTP srtp;
        FarRtcp srtcp;
        /**
         * Seqno to swallow once, -1 for none; dropped then lets the NACKed resend of it through.
         * Both are set on the test thread and read on the transport's.
         */
        volatile long drop = -1;
        volatile boolean dropped;

        Far(String label) {
            this.label = label;
        }

        @Override
        public void onAssociated(Association a, SliceConnectJSON i) {
            try {
                ice = i;
                s = a.mkStream(label);
                s.setSCTPStreamListener(this);
                up.countDown();
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        }

        @Override
        public void onAssociated(Association a) {
        }

        @Override
        public void onDisAssociated(Association a) {
        }

        @Override
        public void onDCEPStream(SCTPStream s, String label, int type) {
        }

        @Override
        public void onRawStream(SCTPStream s) {
        }

        @Override
        public void onMessage(SCTPStream s, String message) {
            msgs.add(Json.createReader(new StringReader(message)).readObject());
        }

        @Override
        public void close(SCTPStream s) {
        }

        JsonObject ask(String type) throws Exception {
            s.send("{\"type\":\"" + type + "\"}");
            JsonObject ret = msgs.poll(30, SECONDS);
            assertNotNull("no reply to " + type, ret);
            return ret;
        }

        void media(int type, boolean raw) {
            Properties[] flip = AbstractRelay.flipProps(ice.extractCryptoProps(), ice);
            srtp = new ICESRTP(1, type, flip[0], flip[1]);
            srtp.setICE(ice);
            srtp.setRTPDataSink((d, stamp, idx) -> got.add(new String(d, ISO_8859_1) + "@" + idx));
            srtcp = new FarRtcp(flip, srtp);
            ice.getCDT().getTransport().onRTP = e -> {
                DatagramPacket dp = ((RTCRtpPacket) e).data;
                // Only the datagram's own bytes, whatever the buffer's offset.
                byte[] b = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength());
                try {
                    if (raw) {
                        got.add(new String(b, ISO_8859_1));
                    } else if ((b[1] & 0x7f) != type) {
                        for (RTCP r : srtcp.inbound(new DatagramPacket(b, b.length))) {
                            rtcp.add(r.toString());
                        }
                    } else if (dropped || drop != (((b[2] & 0xff) << 8) | (b[3] & 0xff))) {
                        srtp.parseICEPacket(new DatagramPacket(b, b.length));
                    } else {
                        dropped = true;
                    }
                } catch (Exception x) {
                    // Errors join the rtcp queue rather than escape the transport's callback.
                    rtcp.add(x.toString());
                }
            };
        }
    }

    /**
     * SRTCP with the same flipped keys, sent out through srtp's transport.
     */
    static class FarRtcp extends SRTCPProtocolImpl {

        final ICESRTP srtp;

        FarRtcp(Properties[] flip, ICESRTP srtp) {
            super(flip[0], flip[1]);
            this.srtp = srtp;
        }

        @Override
        protected void sendToNetwork(byte[] pkt) throws IOException {
            srtp.sendToNetwork(pkt);
        }

        /**
         * Generic NACK, sender ssrc 1, media ssrc 0, bitmask 0, so it asks for seq alone, cut to
         * 16 bits.
         */
        void nack(long seq) throws Exception {
            sendRTCP(ByteBuffer.allocate(16).put((byte) 0x81).put((byte) 205).putShort((short) 3).putInt(1)
                    .putInt(0).putShort((short) seq).putShort((short) 0).array());
        }
    }

    Far connect(String label, String program) throws Exception {
        dev = tmp.newFolder();
        // RelayDevice runs in dev, where the relay finds its program under the label's name.
        Path prog = dev.toPath().resolve(label);
        Files.writeString(prog, program);
        assertTrue(prog.toFile().setExecutable(true));
        List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dpi.pe.client.wsuri=" + System.getProperty("pi.pe.client.wsuri"), "pe.pi.client.small.RelayDevice");
        JobsTest.Proc d = new JobsTest.Proc(new ProcessBuilder(cmd).directory(dev).redirectErrorStream(true).start());
        procs.add(d.p);
        Far far = new Far(label);
        // Pairs with the QR the device prints; up opens once the stream on the label exists.
        App.connectToPair(new DummyScreen(), (l, s) -> null, tmp.newFolder().getPath(), far, d.waitFor("QR (\\w+:\\w+)"));
        assertTrue(far.up.await(60, SECONDS));
        return far;
    }

    /**
     * Skips entries until one starts with want, waiting up to 30 s for each.
     */
    static void waitFor(BlockingQueue<String> q, String want) throws Exception {
        String got;
        do {
            got = q.poll(30, SECONDS);
            assertNotNull("no " + want, got);
        } while (!got.startsWith(want));
    }

    /**
     * The whole file must match, reread for up to 30 s; a missing file reads as empty.
     */
    String waitForFile(String name, String regex) throws Exception {
        Path p = dev.toPath().resolve(name);
        for (int i = 0; i < 300; i++) {
            String s = Files.exists(p) ? Files.readString(p, ISO_8859_1) : "";
            if (s.matches(regex)) {
                return s;
            }
            Thread.sleep(100);
        }
        fail("no " + regex + " in " + name);
        return null;
    }

    @Test
    public void videorelayPayloadsArriveNackResendsStatsAndBandwidthLines() throws Exception {
        Far far = connect("videorelay", VIDEO);
        JsonObject offer = far.ask("upgrade");
        String csrc = offer.getJsonObject("info").getString("csrc");
        assertEquals("96", offer.getJsonObject("info").getString("vtype"));
        far.media(96, false);
        assertEquals("ok", far.ask("answer").getString("type"));
        String[] first = far.got.poll(30, SECONDS).split("@");
        assertEquals("eframe" + first[1], first[0]);
        // The script's seqnos stay below 65536, so index and payload number agree; drop is ten
        // past the first heard.
        long drop = Long.parseLong(first[1]) + 10;
        far.drop = drop;
        // drop + 1 arriving shows drop was swallowed before the NACK asks for it.
        waitFor(far.got, "eframe" + (drop + 1) + "@" + (drop + 1));
        far.srtcp.nack(drop);
        waitFor(far.got, "eframe" + drop + "@" + drop);
        waitFor(far.rtcp, "SenderReport ssrc=" + csrc);
        JsonObject stats = far.ask("stats");
        assertEquals(csrc, "" + stats.getJsonNumber("ssrc").longValue());
        assertTrue(stats.getJsonNumber("snd_pkts").longValue() > 10);
        // The bandwidth estimate reaches the program's stdin as lines of digits.
        waitForFile("bwe.txt", "(?s)\\d+\n.*");
    }

    @Test
    public void rtpmicCarriesBothWays() throws Exception {
        Far far = connect("rtpmic", MIC);
        assertEquals("offer", far.ask("upgrade").getString("type"));
        far.media(111, false);
        assertEquals("ok", far.ask("answer").getString("type"));
        waitFor(far.got, "mic");
        BlockingQueue<long[]> stamps = new LinkedBlockingQueue<>();
        // From here the sink keeps index and stamp instead of payloads.
        far.srtp.setRTPDataSink((d, stamp, idx) -> stamps.add(new long[]{idx, stamp}));
        long[] a = stamps.poll(30, SECONDS), b = stamps.poll(30, SECONDS);
        // 960 ticks of the 48 kHz clock are 20 ms, carried as the NTP fraction of a second
        assertEquals(20.0 * (b[0] - a[0]), ((b[1] - a[1]) & 0xffffffffL) * 1000.0 / (1L << 32), 0.01);
        for (int n = 0; n < 20; n++) {
            // Stamps step 960, 20 ms at 48 kHz, like the program's own.
            far.srtp.sendPacket(("spk" + n).getBytes(), n * 960, 111);
            Thread.sleep(100);
        }
        waitForFile("heard.txt", "(?s)spk\\d+\n.*");
    }

    @Test
    public void gstH264GetsTheKeysAndItsDatagramsPassAsTheyAre() throws Exception {
        Far far = connect("gstH264", GST);
        JsonObject offer = far.ask("upgrade");
        far.media(96, true);
        assertEquals("ok", far.ask("answer").getString("type"));
        // Raw mode: the program's bytes arrive unchanged, header bytes and all.
        waitFor(far.got, "\u0080\u0060gst");
        Properties[] keys = far.ice.extractCryptoProps();
        String hex = "";
        for (Properties k : keys) {
            hex += " " + Hexer.getHex(Base64Coder.decode(k.getProperty("key-params").split(":")[1]));
        }
        // Arguments: csrc, type 96, each key in hex, then the host and port the program sends to.
        assertEquals(offer.getJsonObject("info").getString("csrc") + " 96" + hex + " 127.0.0.1 9014", waitForFile("args.txt", ".+"));
        far.s.close();
        DatagramSocket freed = null;
        // Closing the stream must free port 9014 within 10 s.
        for (int i = 0; i < 100 && freed == null; i++) {
            try {
                freed = new DatagramSocket(9014);
            } catch (SocketException x) {
                Thread.sleep(100);
            }
        }
        assertNotNull("the device keeps port 9014 after the stream closed", freed);
        freed.close();
    }
}
