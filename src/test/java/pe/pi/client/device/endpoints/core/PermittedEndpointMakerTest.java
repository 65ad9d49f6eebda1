package pe.pi.client.device.endpoints.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.sctp4j.sctp.dummy.DummyStream;
import pe.pi.util.Hexer;

public class PermittedEndpointMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    boolean added;

    JksCertMaker mk() throws Exception {
        return new JksCertMaker(tmp.newFolder().getPath());
    }

    /**
     * Builds a maker as if the peer's certificate had just been verified under its print. It also
     * clears added, so added reports only this call.
     */
    PermittedEndpointMaker gate(JksCertMaker dev, JksCertMaker peer) throws Exception {
        added = false;
        PermittedEndpointMaker p = new PermittedEndpointMaker() {
            @Override
            public void addedMaster() {
                added = true;
            }
        };
        p.setCert(dev);
        p.setFarFinger(peer.getPrint());
        p.verifiedFarCert(new BcTlsCrypto().createCertificate(peer.getCertificate().getEncoded()));
        return p;
    }

    /**
     * A refused peer makes onAssociated throw IllegalAccessError. For a permitted peer a null
     * association must cause no other exception, or the test fails.
     */
    static boolean refused(PermittedEndpointMaker p) {
        try {
            p.onAssociated(null);
            return false;
        } catch (IllegalAccessError e) {
            return true;
        }
    }

    @Test
    public void firstPeerBecomesMasterThenOnlyPermittedPeers() throws Exception {
        JksCertMaker dev = mk(), owner = mk(), temp = mk(), stranger = mk();
        // With no master yet, the first verified peer is stored as master and addedMaster fires.
        // The same peer later passes without it firing again.
        assertFalse(refused(gate(dev, owner)));
        assertTrue(added);
        assertTrue(dev.isMaster(owner.getPrint()));
        assertFalse(refused(gate(dev, owner)));
        assertFalse(added);
        assertTrue(refused(gate(dev, temp)));
        // A temporary friend added by its colonless print gets in, and the owner stays master.
        dev.addTempFriend(temp.getPrint(false));
        assertFalse(refused(gate(dev, temp)));
        assertTrue(dev.isMaster(owner.getPrint()));
        assertTrue(refused(gate(dev, stranger)));
        // This property admits any peer without making it master. It is cleared in finally so
        // other tests see the default.
        System.setProperty("pi.pe.client.public", "true");
        try {
            assertFalse(refused(gate(dev, stranger)));
            assertFalse(added);
        } finally {
            System.clearProperty("pi.pe.client.public");
        }
    }

    static class Rec extends DummyStream {

        List<String> sent = new ArrayList<>();
        boolean closed;

        Rec() {
            super(null, 1);
        }

        @Override
        public void send(String m) {
            sent.add(m);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Sends a borrow request and removes its reply from the list, so each call reads only its own
     * answer.
     */
    static JsonObject ask(SCTPStreamListener l, Rec s, String nonce) {
        l.onMessage(s, Json.createObjectBuilder().add("action", "borrow").add("nonce", nonce).build().toString());
        return Json.createReader(new java.io.StringReader(s.sent.remove(0))).readObject();
    }

    @Test
    public void certChannelLendsOnlyForOurNonce() throws Exception {
        JksCertMaker dev = mk(), borrower = mk();
        PermittedEndpointMaker p = gate(dev, borrower);
        Rec s = new Rec();
        SCTPStreamListener l = p.mkEndpointForLabel("cert", s);
        // A wrong nonce is refused and the borrower is not made a friend.
        assertEquals("fail", ask(l, s, "00112233445566778899AABBCCDDEEFF").getString("status"));
        assertFalse(dev.isAFriendPrint(borrower.getPrint()));
        // The device's nonce in lower-case hex is accepted, so nonce matching ignores case.
        JsonObject ok = ask(l, s, Hexer.getHex(dev.getNonce()).toLowerCase());
        assertEquals("ok", ok.getString("status"));
        assertEquals(dev.getPrint(false), ok.getString("id"));
        assertEquals("index.html", ok.getString("page"));
        assertTrue(ok.getString("name").length() > 0);
        assertTrue(dev.isAFriendPrint(borrower.getPrint()));

        Rec other = new Rec();
        // An unknown label closes the stream and leaves no listener on it.
        p.onDCEPStream(other, "nosuchlabel", 0);
        assertTrue(other.closed);
        assertNull(other.getSCTPStreamListener());
    }
}
