package pe.pi.webcam;

import static org.junit.Assert.*;

import com.phono.srtplight.SRTCPProtocolImpl;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pe.pi.client.av.ConsumerAVMux;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.av.V4l2InAVMux;
import pe.pi.client.av.keyframes.KeyFrameHolderTest;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.App;
import pe.pi.client.small.ICEAssociationListener;
import pe.pi.client.small.JobsTest;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.rdv.RendezvousServer;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.PiBWEProc;

/**
 * The media jobs: MavTest, WebCamEvaluationPi (and the part behind its Pi check), ConsumerAVMux
 * main, several subscribers on one source. Far peers are App clients in this JVM taking the offer
 * with a ConsumerAVMux.
 */
public class MediaJobsTest {

    static RendezvousServer rdv;
    static final String CP = System.getProperty("java.class.path");
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Group 1 is two word runs joined by a colon, taken after the last '#' of the printed token.
     */
    static final String QR = "QR is->> \\S*#(\\w+:\\w+)";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<Process> procs = new ArrayList<>();
    final List<SCTPStream> streams = new ArrayList<>();

    @BeforeClass
    public static void startRdv() throws Exception {
        rdv = new RendezvousServer(0);
        rdv.start();
        // This is set before any client in this JVM connects, and start() passes it on to child
        // JVMs.
        System.setProperty("pi.pe.client.wsuri", "ws://127.0.0.1:" + rdv.getPort() + "/websocket/?finger=");
    }

    @AfterClass
    public static void stopRdv() throws Exception {
        System.clearProperty("pi.pe.client.wsuri");
        rdv.stop();
    }

    @After
    public void killAll() {
        // It is cleared here because the WebCamEvaluationPi test sets it in this JVM and later
        // tests must not inherit it.
        System.clearProperty("pi.pe.client.public");
        streams.forEach(SCTPStream::close);
        for (Process p : procs) {
            // Descendants go first. Once the parent is killed its children are reparented, and
            // descendants() no longer finds them.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    static void waitUntil(String what, BooleanSupplier b) throws InterruptedException {
        // At most 300 polls of 100 ms, so about 30 s, before the assert fails with the given
        // message.
        for (int i = 0; i < 300 && !b.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, b.getAsBoolean());
    }

    static class Sink implements RTPMarkedDataSink {

        final AtomicInteger count = new AtomicInteger();

        public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
            count.incrementAndGet();
        }

        public void setSSRC(long ss) {
        }

        public Map getStatsMap() {
            return null;
        }
    }

    static class Screen extends DummyScreen {

        volatile String qr;

        @Override
        public void drawQr(String finger) {
            // Only the text after the first '#' is kept. With no '#', indexOf gives -1 and the
            // whole string is kept.
            qr = finger.substring(finger.indexOf('#') + 1);
        }
    }

    /**
     * A far peer opening label; videorelay's offer goes to a ConsumerAVMux, term gets a command.
     */
    class Peer implements ICEAssociationListener {

        final Sink video = new Sink();
        final Sink audio = new Sink();
        final StringBuffer text = new StringBuffer();
        final String label;
        volatile ConsumerAVMux consumer;
        volatile SCTPStream stream;
        volatile SliceConnectJSON ice;

        Peer(String label, String qr) throws Exception {
            this.label = label;
            // The mapper returns null for every label, so this peer serves no stream the device
            // opens.
            App.connectToPair(new Screen(), (l, s) -> null, tmp.newFolder().getPath(), this, qr);
        }

        public void onAssociated(Association a, SliceConnectJSON ice) {
            try {
                this.ice = ice;
                SCTPStream s = a.mkStream(label);
                // Kept so killAll closes it after the test.
                streams.add(s);
                if (label.equals("videorelay")) {
                    ConsumerAVMux c = new ConsumerAVMux(s, label, null);
                    s.setSCTPStreamListener(c.getListener());
                    c.addVideoSub(video);
                    c.addAudioSub(audio);
                    consumer = c;
                    ((NeedsICE) c.getListener()).setICE(ice);
                } else {
                    s.setSCTPStreamListener(new SCTPByteStreamListener() {
                        public void onMessage(SCTPStream s, byte[] m) {
                            // This decodes with the platform default charset.
                            text.append(new String(m));
                        }

                        public void onMessage(SCTPStream s, String m) {
                        }

                        public void close(SCTPStream s) {
                        }
                    });
                    // The reply holds "hi42" only if a shell evaluated $((6*7)), which shows the
                    // command ran and was not just echoed.
                    s.send("echo hi$((6*7))\n".getBytes());
                }
                // This is set last, so a non-null stream means setup finished without throwing.
                stream = s;
            } catch (Exception x) {
                // A failure here is only printed. The caller's later waitUntil is what fails the
                // test.
                x.printStackTrace();
            }
        }

        public void onAssociated(Association a) {
        }

        public void onDisAssociated(Association a) {
        }

        public void onDCEPStream(SCTPStream s, String label, int type) {
        }

        public void onRawStream(SCTPStream s) {
        }

        /**
         * sends SRTCP to the device, as a browser does
         */
        void rtcp(String hex) throws Exception {
            Properties[] flip = AbstractRelay.flipProps(ice.extractCryptoProps(), ice);
            ICESRTP out = new ICESRTP(1, 0, flip[0], flip[1]);
            out.setICE(ice);
            // The instance initializer runs after the superclass constructor, so sendRTCP goes out
            // through the overridden sendToNetwork once the protocol is built.
            new SRTCPProtocolImpl(flip[0], flip[1]) {
                @Override
                protected void sendToNetwork(byte[] p) throws IOException {
                    out.sendToNetwork(p);
                }

                {
                    sendRTCP(KeyFrameHolderTest.hex(hex));
                }
            };
        }

        /**
         * Decrypted video, then (after a PLI, when asked) a key frame, 64x48 from the camera
         * stand-in, in the peer's own key frame holder; Opus audio if the source has it.
         */
        void getsMedia(boolean pli, boolean withAudio) throws Exception {
            waitUntil("video at " + label, () -> video.count.get() > 0);
            if (pli) {
                rtcp("81ce00020000000100000001");
            }
            // This waits on the peer's own consumer, which sees the size only once a key frame has
            // arrived.
            waitUntil("key frame", () -> consumer.getVWidth() == 64 && consumer.getVHeight() == 48);
            assertEquals("42e01f", consumer.getVProfile());
            if (withAudio) {
                // More than 10 packets, so a steady audio flow and not one stray packet.
                waitUntil("audio", () -> audio.count.get() > 10);
            }
        }
    }

    Process start(File dir, String... cmd) throws Exception {
        // The child gets this JVM's class path and the URI of this class's rendezvous server.
        List<String> c = new ArrayList<>(List.of(JAVA, "-cp", CP, "-Dpi.pe.client.wsuri=" + System.getProperty("pi.pe.client.wsuri")));
        c.addAll(List.of(cmd));
        // Stderr is merged into stdout so one reader sees everything the child prints.
        Process p = new ProcessBuilder(c).directory(dir).redirectErrorStream(true).start();
        procs.add(p);
        return p;
    }

    static String waitFor(Process p, String regex) throws Exception {
        return new JobsTest.Proc(p).waitFor(regex);
    }

    /**
     * MavTest in dir, its ./videorelay running the camera stand-in as RTP to port 47806 (500 frame
     * GOP) and logging its stdin; returns the QR's print:nonce
     */
    String mavTest(File dir, boolean pub) throws Exception {
        Path relay = dir.toPath().resolve("videorelay");
        Files.writeString(relay, "#!/bin/sh\ntee -a stdin.log | exec '" + JAVA + "' -cp '" + CP + "' pe.pi.camera.CameraStandIn -rtp \"$1\" 500\n");
        // Without the execute bit the relay script cannot be run.
        relay.toFile().setExecutable(true);
        return waitFor(start(dir, "-Dpi.pe.client.public=" + pub, "pe.pi.webcam.MavTest"), QR);
    }

    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException x) {
            // A log not yet written reads as "", so waitUntil keeps polling until it appears.
            return "";
        }
    }

    @Test
    public void mavTestSendsVideoAndAudioAndHearsRequests() throws Exception {
        File dir = tmp.newFolder();
        Peer peer = new Peer("videorelay", mavTest(dir, false));
        peer.getsMedia(true, true);
        // a REMB of 2 Mbit/s with no loss raises 768 kbit/s by a tenth
        peer.rtcp("8fce00050000000100000000" + "52454d42010fd09000000000");
        Path log = dir.toPath().resolve("stdin.log");
        waitUntil("key frame request", () -> read(log).contains("force_key_frame\n"));
        // 768 kbit/s raised by a tenth is 844.8, which is logged as 844.
        waitUntil("bandwidth report", () -> read(log).contains("844\n"));
    }

    @Test
    public void severalSubscribersEachGetKeyFrameAndOutliveRemoval() throws Exception {
        String qr = mavTest(tmp.newFolder(), true);
        Peer[] peers = new Peer[3];
        for (int i = 0; i < peers.length; i++) {
            peers[i] = new Peer("videorelay", qr);
            // Each peer waits for its own key frame before the next one joins, so every subscriber
            // is checked separately.
            peers[i].getsMedia(true, false);
        }
        peers[0].stream.close();
        // The first second lets packets already in flight to peer 0 land before the counts are
        // sampled.
        Thread.sleep(1000);
        int[] was = {peers[0].video.count.get(), peers[1].video.count.get(), peers[2].video.count.get()};
        Thread.sleep(1000);
        assertEquals(was[0], peers[0].video.count.get());
        // More than 10 packets in a second shows the others kept flowing after peer 0 left.
        assertTrue(peers[1].video.count.get() > was[1] + 10);
        assertTrue(peers[2].video.count.get() > was[2] + 10);
    }

    @Test
    public void webCamEvaluationPiStopsOffPiAndItsPartsServe() throws Exception {
        Process main = start(tmp.newFolder(), "pe.pi.webcam.WebCamEvaluationPi");
        // This returns false, and the assert fails, if the process is still running after 60 s.
        assertTrue(main.waitFor(60, TimeUnit.SECONDS));
        assertEquals(expectedPiStatus(), main.exitValue());

        // the part behind the check, joined as its constructor joins them, on the camera stand-in
        File fifo = new File(tmp.getRoot(), "video0");
        // The named pipe stands in for the camera device. mkfifo must exist and succeed.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        start(tmp.getRoot(), "pe.pi.camera.CameraStandIn", fifo.getPath());
        V4l2InAVMux avmux = new V4l2InAVMux(fifo.getPath());
        Screen screen = new Screen();
        PiBWEProc bwSetter = new PiBWEProc(2500, 250, screen);
        avmux.pollBwe(bwSetter);
        avmux.startListeningV();
        // Labels other than videorelay and term get null.
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (l, s) -> {
            SCTPStreamListener ret = null;
            try {
                switch (l) {
                    case "videorelay":
                        ret = new AudioVideoRelayMux(s, l, screen, avmux);
                        break;
                    case "term":
                        ret = new TermEndpoint(l, s);
                        break;
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            return ret;
        };
        System.setProperty("pi.pe.client.public", "true"); // this JVM's device may be owned already
        App.connectOnce(screen, mapper, tmp.newFolder().getPath(), false);
        waitUntil("QR", () -> screen.qr != null);
        // No PLI is sent here, so the key frame must arrive without being asked for.
        new Peer("videorelay", screen.qr).getsMedia(false, false);
        Peer term = new Peer("term", screen.qr);
        waitUntil("term answers", () -> term.text.toString().contains("hi42"));
    }

    /**
     * what checkPi makes of this machine's /proc/cpuinfo: with no Serial line, parseLong throws
     */
    static int expectedPiStatus() throws Exception {
        Path cpu = Paths.get("/proc/cpuinfo");
        String serial = null;
        // If cpuinfo cannot be read, there are no lines to scan.
        for (String l : Files.isReadable(cpu) ? Files.readAllLines(cpu) : List.<String>of()) {
            // Lines with no colon or more than one colon give a length other than 2 and are
            // skipped.
            String[] kv = l.split(":");
            if (kv.length == 2 && kv[0].trim().equals("Serial")) {
                serial = kv[1].trim();
            }
            // On a Pi the check would go past the exit, so the test is skipped there.
            Assume.assumeFalse("a Pi", kv.length == 2 && kv[0].trim().equals("Model") && kv[1].trim().startsWith("Raspberry Pi"));
        }
        // An unreadable file gives 0, no Serial line gives 1, and otherwise the serial's low 31
        // bits. For example, Serial 89abcdef gives 0x09abcdef.
        return !Files.isReadable(cpu) ? 0 : serial == null ? 1 : 0x7fffffff & (int) Long.parseLong(serial, 16);
    }

    @Test
    public void consumerMainPrintsRecvonlyAnswer() throws Exception {
        // The '.' does not match line ends, so the group is the rest of the one line after
        // "Sending -> ".
        String ans = waitFor(start(tmp.newFolder(), "pe.pi.client.av.ConsumerAVMux"), "Sending -> (\\{.*\"type\":\"answer\".*)\\R");
        List<String> dirs = new ArrayList<>();
        for (JsonValue c : Json.createReader(new StringReader(ans)).readObject().getJsonObject("sdp").getJsonArray("contents")) {
            JsonObject co = (JsonObject) c;
            // Only entries carrying a direction count, in the order the answer lists them.
            if (co.containsKey("direction")) {
                dirs.add(co.getJsonObject("media").getString("type") + " " + co.getString("direction"));
            }
        }
        assertEquals(List.of("audio recvonly", "video recvonly"), dirs);
    }
}
