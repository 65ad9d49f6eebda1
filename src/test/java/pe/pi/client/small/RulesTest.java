package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCDtlsFingerprint;
import com.ipseorama.slice.ORTC.RTCDtlsParameters;
import com.ipseorama.slice.ORTC.enums.RTCDtlsRole;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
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
        int[] passed = {0};
        RDVSocket s = new RDVSocket(SCREEN, dev) {
            @Override
            public IceConnectJSON mkIce(int baseport) throws Exception {
                passed[0]++;
                throw new Exception("passed the gate");
            }

            @Override
            protected void setOwned(boolean value) {
            }
        };
        String to = dev.getPrint(false), right = RDVSocket.mkNonsense(to, stranger.getPrint(false), Hexer.getHex(dev.getNonce()));
        String[] unowned = {null, RDVSocket.mkNonsense(to, stranger.getPrint(false), "00"), right};
        int[] expect = {0, 0, 1};
        for (int i = 0; i < 3; i++) {
            s.textMessageTask(offer(to, stranger, unowned[i]));
            assertEquals("unowned, nonsense " + unowned[i], expect[i], passed[0]);
        }
        dev.putMasterCert(new BcTlsCrypto(new SecureRandom()).createCertificate(master.getCertificate().getEncoded()));
        s.textMessageTask(offer(to, master, null));
        assertEquals("master", 2, passed[0]);
        s.textMessageTask(offer(to, stranger, right));
        assertEquals("owned, stranger", 2, passed[0]);
        System.setProperty("pi.pe.client.public", "true");
        try {
            s.textMessageTask(offer(to, stranger, right));
        } finally {
            System.clearProperty("pi.pe.client.public");
        }
        assertEquals("public", 3, passed[0]);
        dev.addTempFriend(stranger.getPrint());
        s.textMessageTask(offer(to, stranger, null));
        assertEquals("temporary friend", 4, passed[0]);
    }

    static int sessions;

    static String offer(String to, JksCertMaker from, String nonsense) throws Exception {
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
            peer.enqueue(Arrays.copyOfRange(buf, off, off + len));
        }
    }

    @Test
    public void dtlsAssociatesOnlyWhenFarPrintMatches() throws Exception {
        JksCertMaker client = keys(), server = keys(), other = keys();
        BCSliceDtlsTransport[] ok = dtls(client, server, server.getPrint(), client.getPrint(), true);
        assertEquals(ok[0].extractCryptoProps()[0], ok[1].extractCryptoProps()[0]);
        assertEquals(ok[0].extractCryptoProps()[1], ok[1].extractCryptoProps()[1]);
        assertNotEquals(ok[0].extractCryptoProps()[0], ok[0].extractCryptoProps()[1]);
        assertTrue(ok[0].extractCryptoProps()[0].getProperty("key-params").matches("inline:[A-Za-z0-9+/]{40}"));
        dtls(client, server, other.getPrint(), client.getPrint(), false);
        dtls(client, server, server.getPrint(), other.getPrint(), false);
    }

    /**
     * A DTLS client and server over a pair of in-memory transports, each expecting the given far
     * print; both associate, or neither.
     */
    BCSliceDtlsTransport[] dtls(JksCertMaker ck, JksCertMaker sk, String clientExpects, String serverExpects, boolean associates) throws Exception {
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
        c.start(new RTCDtlsParameters(RTCDtlsRole.SERVER, new RTCDtlsFingerprint("sha-256", clientExpects)));
        s.start(new RTCDtlsParameters(RTCDtlsRole.CLIENT, new RTCDtlsFingerprint("sha-256", serverExpects)));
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
                assertEquals(versions[i], i < 2, App.isGTJDK11());
            }
        } finally {
            System.setProperty("java.version", jv);
        }
        assertEquals("0", App.stripAlpha("0-ea"));
        assertEquals("", App.stripAlpha("ea"));
    }
}
