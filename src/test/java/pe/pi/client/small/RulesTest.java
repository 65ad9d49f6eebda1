package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCDtlsFingerprint;
import com.ipseorama.slice.ORTC.RTCDtlsParameters;
import com.ipseorama.slice.ORTC.enums.RTCDtlsRole;

import java.lang.reflect.Field;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.CandidateSender;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.util.Hexer;

/**
 * The rules the jobs rest on: the rendezvous gate, the DTLS fingerprint check and the JVM
 * version check.
 */
public class RulesTest {

    /**
     * Each call to keys() gets its own new folder, so every JksCertMaker in a test holds separate
     * keys.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final SmallScreen SCREEN = new SmallScreen() {
        public void init() {
        }

        public void clearScreen() {
        }

        public void drawQr(String finger) {
        }

        public void showMessage(String message) {
        }

        public void setStatus(String s, String v) {
        }
    };

    JksCertMaker keys() throws Exception {
        return new JksCertMaker(tmp.newFolder().getPath());
    }

    @Test
    public void gateLetsInFriendsMasterPublicOrRightNonsense() throws Exception {
        JksCertMaker dev = keys(), master = keys(), stranger = keys();
        // A one-element array, so the anonymous subclass below can count the offers that got past
        // the gate.
        int[] passed = {0};
        RDVSocket s = new RDVSocket(SCREEN, dev) {
            @Override
            public IceConnectJSON mkIce(int baseport) throws Exception {
                passed[0]++;
                // Throwing here keeps the offer from setting up a session, so the count alone
                // shows the gate was passed. The loop goes on after the right-nonsense offer, so
                // textMessageTask does not pass this exception on.
                throw new Exception("passed the gate");
            }

            @Override
            protected void setOwned(boolean value) {
            }
        };
        // The right nonsense is made from the device's own print, the sender's print and the
        // device nonce in hex. Only all three together open an unowned device.
        String to = dev.getPrint(false), right = RDVSocket.mkNonsense(to, stranger.getPrint(false), Hexer.getHex(dev.getNonce()));
        // With no nonsense, or with a nonce of "00", the unowned device turns the stranger away.
        // Only the right nonsense brings the count to 1.
        String[] unowned = {null, RDVSocket.mkNonsense(to, stranger.getPrint(false), "00"), right};
        int[] expect = {0, 0, 1};
        for (int i = 0; i < 3; i++) {
            s.textMessageTask(offer(to, stranger, unowned[i]));
            assertEquals("unowned, nonsense " + unowned[i], expect[i], passed[0]);
        }
        // Storing the master's certificate makes the device owned. From here the master needs no
        // nonsense.
        dev.putMasterCert(new BcTlsCrypto(new SecureRandom()).createCertificate(master.getCertificate().getEncoded()));
        s.textMessageTask(offer(to, master, null));
        assertEquals("master", 2, passed[0]);
        // Once the device is owned, the same right nonsense no longer lets a stranger in.
        s.textMessageTask(offer(to, stranger, right));
        assertEquals("owned, stranger", 2, passed[0]);
        // The public property opens the gate to strangers. Clearing it in finally keeps it from
        // leaking into later tests.
        System.setProperty("pi.pe.client.public", "true");
        try {
            s.textMessageTask(offer(to, stranger, right));
        } finally {
            System.clearProperty("pi.pe.client.public");
        }
        assertEquals("public", 3, passed[0]);
        // A temporary friend gets in without any nonsense.
        dev.addTempFriend(stranger.getPrint());
        s.textMessageTask(offer(to, stranger, null));
        assertEquals("temporary friend", 4, passed[0]);
    }

    /**
     * A websocket whose sends each take 50 ms; like the JDK's, it fails a send made while one is
     * outstanding.
     */
    static class SlowWs implements WebSocket {

        final List<String> sent = new CopyOnWriteArrayList<>();
        CompletableFuture<WebSocket> last = CompletableFuture.completedFuture(this);

        /**
         * synchronized, so the check of last and its replacement happen as one step. Two sends at
         * once can then never both find the previous one done.
         */
        public synchronized CompletableFuture<WebSocket> sendText(CharSequence d, boolean l) {
            if (!last.isDone()) {
                return CompletableFuture.failedFuture(new IllegalStateException("send outstanding"));
            }
            sent.add(d.toString());
            // Each send completes 50 ms later. A send made before that fails and is not recorded
            // in sent.
            return last = CompletableFuture.supplyAsync(() -> this, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
        }

        public CompletableFuture<WebSocket> sendBinary(ByteBuffer d, boolean l) {
            return null;
        }

        public CompletableFuture<WebSocket> sendPing(ByteBuffer m) {
            return null;
        }

        public CompletableFuture<WebSocket> sendPong(ByteBuffer m) {
            return null;
        }

        public CompletableFuture<WebSocket> sendClose(int c, String r) {
            // Completes with the last send, so a close is not reported done before it.
            return last;
        }

        public void request(long n) {
        }

        public String getSubprotocol() {
            return "";
        }

        public boolean isOutputClosed() {
            return false;
        }

        public boolean isInputClosed() {
            return false;
        }

        public void abort() {
        }
    }

    /**
     * A session that is associated when told, counts its stops and offers as session "p"+n.
     */
    static class Ice extends IceConnectJSON {

        volatile boolean associated;
        volatile int stops;
        final String session;

        Ice(String session) {
            super(null);
            this.session = session;
        }

        public void startIce(CandidateSender cs) {
        }

        public JsonArrayBuilder mkCandidates() {
            return null;
        }

        public boolean isAssociated() {
            return associated;
        }

        public void stop() {
            stops++;
        }

        public JsonObject mkOffer(String pairId, Long days) {
            return Json.createObjectBuilder().add("type", "offer").add("session", session).build();
        }
    }

    final Map<String, String> status = new ConcurrentHashMap<>();
    final List<Ice> made = new CopyOnWriteArrayList<>();

    /**
     * A socket whose status letters go to status and whose sessions go to made; it pings every
     * pingMs.
     */
    RDVSocket socket(JksCertMaker dev, long pingMs) throws Exception {
        RDVSocket s = new RDVSocket(new DummyScreen() {
            public void setStatus(String k, String v) {
                status.put(k, v);
            }
        }, dev) {
            public IceConnectJSON mkIce(int p) {
                // Sessions are named by how many were made before, so "p"+n is always made.get(n).
                Ice i = new Ice("p" + made.size());
                made.add(i);
                return i;
            }

            protected void setOwned(boolean v) {
            }
        };
        // pingInterval is set by reflection. Tests pick 100 ms to make pings count, or 30000 ms to
        // keep them out of the way.
        Field f = RDVSocket.class.getDeclaredField("pingInterval");
        f.setAccessible(true);
        f.setLong(s, pingMs);
        return s;
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier b) throws InterruptedException {
        // Tries up to 40 times, 50 ms apart (about 2 s), then asserts once more so a failure names
        // what never happened.
        for (int i = 0; i < 40 && !b.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, b.getAsBoolean());
    }

    @Test
    public void socketSendsInTurnAndEachLossWaitsTheFirstRetry() throws Exception {
        RDVSocket s = socket(keys(), 30000);
        SlowWs ws = new SlowWs();
        s.onOpen(ws);
        // Three sends made back to back. SlowWs fails any send that overlaps another, so all three
        // arriving shows the socket sends them one at a time.
        for (String t : new String[]{"answer", "candidate", "candidate"}) {
            s.sendJson(Json.createObjectBuilder().add("type", t).build());
        }
        waitUntil("all three sent", () -> ws.sent.size() == 3);
        for (int i = 0; i < 2; i++) {
            s.onClose(ws, 1000, "");
            assertEquals("-1", status.get("I"));
            s.onOpen(ws);
        }
    }

    @Test
    public void lostPingEchoReopensTheSocket() throws Exception {
        long was = RDVSocket.reTryTime;
        // reTryTime is static, so it is put back in finally for the other tests.
        RDVSocket.reTryTime = 50;
        try {
            // SlowWs never echoes a ping, so with 100 ms pings the echo is lost and the socket has
            // to go back to retrying.
            socket(keys(), 100).onOpen(new SlowWs());
            waitUntil("retrying", () -> "-1".equals(status.get("I")));
        } finally {
            RDVSocket.reTryTime = was;
        }
    }

    @Test
    public void eachOpenPairsOnceAndEachInboundSessionIsDroppedByItsOwnPoller() throws Exception {
        JksCertMaker dev = keys(), far = keys();
        RDVSocket s = socket(dev, 100);
        s.connectTo("AB");
        s.onOpen(new SlowWs());
        // Two opens in a row must still give a single pairing offer, made about 1 s after the last
        // open.
        s.onOpen(new SlowWs());
        Thread.sleep(1500);
        assertEquals("offers 1 s after the last open", 1, made.size());
        String to = dev.getPrint(false), right = RDVSocket.mkNonsense(to, far.getPrint(false), Hexer.getHex(dev.getNonce()));
        // Two inbound offers with the right nonsense make sessions 1 and 2 in made.
        s.textMessageTask(offer(to, far, right));
        Thread.sleep(50);
        s.textMessageTask(offer(to, far, right));
        // Only the later session is associated, so the earlier one must be stopped by its own
        // poller alone, and only once.
        made.get(2).associated = true;
        Thread.sleep(400);
        assertEquals(1, made.get(1).stops);
        made.get(2).associated = false;
        // Once it is no longer associated, the later session is dropped by its own poller.
        waitUntil("later session dropped", () -> made.get(2).stops == 1);
    }

    @Test
    public void unansweredPairOfferIsStoppedByTheNext() throws Exception {
        RDVSocket s = socket(keys(), 30000);
        s.outboundToPair();
        // The second outbound offer stops the first, unanswered one and leaves itself running.
        s.outboundToPair();
        assertEquals(1, made.get(0).stops);
        assertEquals(0, made.get(1).stops);
    }

    static int sessions;

    static String offer(String to, JksCertMaker from, String nonsense) throws Exception {
        // sessions is static, so every offer in the run has its own session id s0, s1 and so on.
        // The nonsense field is left out when it is null.
        return "{\"to\":\"" + to + "\",\"from\":\"" + from.getPrint(false) + "\",\"type\":\"offer\",\"session\":\"s" + sessions++
                + "\",\"sdp\":{}" + (nonsense == null ? "" : ",\"nonsense\":\"" + nonsense + "\"") + "}";
    }

    static class Pipe extends CandidateTransport {

        Pipe peer;

        Pipe() {
            super(null, null);
        }

        @Override
        public void send(byte[] buf, int off, int len) {
            // The peer is given a copy of just the len bytes from off.
            peer.enqueue(Arrays.copyOfRange(buf, off, off + len));
        }
    }

    @Test
    public void dtlsAssociatesOnlyWhenFarPrintMatches() throws Exception {
        JksCertMaker client = keys(), server = keys(), other = keys();
        BCSliceDtlsTransport[] ok = dtls(client, server, server.getPrint(), client.getPrint(), true);
        // Both ends must derive the same two property sets, and the two sets must differ from each
        // other.
        assertEquals(ok[0].extractCryptoProps()[0], ok[1].extractCryptoProps()[0]);
        assertEquals(ok[0].extractCryptoProps()[1], ok[1].extractCryptoProps()[1]);
        assertNotEquals(ok[0].extractCryptoProps()[0], ok[0].extractCryptoProps()[1]);
        // key-params is "inline:" followed by 40 base64 characters, which is 30 bytes.
        assertTrue(ok[0].extractCryptoProps()[0].getProperty("key-params").matches("inline:[A-Za-z0-9+/]{40}"));
        // A wrong print expected on either side must keep both ends from associating.
        dtls(client, server, other.getPrint(), client.getPrint(), false);
        dtls(client, server, server.getPrint(), other.getPrint(), false);
    }

    /**
     * A DTLS client and server over a pair of in-memory transports, each expecting the given far
     * print; both associate, or neither.
     */
    BCSliceDtlsTransport[] dtls(JksCertMaker ck, JksCertMaker sk, String clientExpects, String serverExpects, boolean associates) throws Exception {
        // Both ends share the listener, so two countdowns mean both associated.
        CountDownLatch up = new CountDownLatch(2);
        AssociationListener l = new AssociationListener() {
            public void onAssociated(Association a) {
                up.countDown();
            }

            public void onDisAssociated(Association a) {
            }

            public void onDCEPStream(SCTPStream s, String label, int type) {
            }

            public void onRawStream(SCTPStream s) {
            }
        };
        Pipe cp = new Pipe(), sp = new Pipe();
        cp.peer = sp;
        sp.peer = cp;
        BCSliceDtlsTransport c = new BCSliceDtlsTransport(null, ck, null, slice(ck, cp, l));
        BCSliceDtlsTransport s = new BCSliceDtlsTransport(null, sk, null, slice(sk, sp, l));
        // c takes the SERVER role and s the CLIENT role. Each is told the print it expects from
        // the far end.
        c.start(new RTCDtlsParameters(RTCDtlsRole.SERVER, new RTCDtlsFingerprint("sha-256", clientExpects)));
        s.start(new RTCDtlsParameters(RTCDtlsRole.CLIENT, new RTCDtlsFingerprint("sha-256", serverExpects)));
        // Association gets 20 s. A mismatch only has to stay silent for 3 s.
        assertEquals(associates, up.await(associates ? 20 : 3, TimeUnit.SECONDS));
        assertEquals(associates, c.isAssociated() || s.isAssociated());
        return new BCSliceDtlsTransport[]{c, s};
    }

    SliceConnect slice(JksCertMaker k, Pipe p, AssociationListener l) {
        SliceConnect ret = new SliceConnect(k, SCREEN) {
            @Override
            CandidateTransport getCDT() {
                return p;
            }
        };
        ret.setAssociationListener(l);
        return ret;
    }

    @Test
    public void jvmVersionAbove11AndStripAlpha() {
        String jv = System.getProperty("java.version");
        String[] versions = {"11.0.2", "17-ea", "11", "11.0.0", "1.8.0", "1.8.0_292"};
        try {
            for (int i = 0; i < versions.length; i++) {
                System.setProperty("java.version", versions[i]);
                // Only "11.0.2" and "17-ea" count as above 11. Plain "11", "11.0.0" and the 1.8
                // forms do not.
                assertEquals(versions[i], i < 2, App.isGTJDK11());
            }
        } finally {
            System.setProperty("java.version", jv);
        }
        assertEquals("0", App.stripAlpha("0-ea"));
        // A string of letters only strips to empty.
        assertEquals("", App.stripAlpha("ea"));
    }
}
