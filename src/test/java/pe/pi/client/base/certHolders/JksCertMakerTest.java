package pe.pi.client.base.certHolders;

import static org.junit.Assert.*;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JksCertMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reloadKeepsPrintMasterAndFriends() throws Exception {
        String dir = tmp.newFolder().getPath();
        JksCertMaker dev = new JksCertMaker(dir);
        JksCertMaker master = new JksCertMaker(tmp.newFolder().getPath());
        JksCertMaker friend = new JksCertMaker(tmp.newFolder().getPath());
        assertFalse(dev.hasMaster());
        // getPrint(false) is the same print without the colon separators.
        assertEquals(dev.getPrint().replace(":", ""), dev.getPrint(false));
        // 64 upper-case hex digits means the print is 32 bytes.
        assertTrue(dev.getPrint(false).matches("[0-9A-F]{64}"));
        dev.putMasterCert(new BcTlsCrypto().createCertificate(master.getCertificate().getEncoded()));
        // A friend is a plain certificate entry whose alias is the colonless print.
        dev.ks.setCertificateEntry(friend.getPrint(false), friend.getCertificate());
        dev.save();

        JksCertMaker again = new JksCertMaker(dir);
        assertEquals(dev.getPrint(), again.getPrint());
        assertEquals(master.getPrint(), again.getMasterPrint());
        assertTrue(again.isMaster(master.getPrint()));
        assertFalse(again.isMaster(friend.getPrint()));
        // Print matching ignores case, and the master also counts as a friend.
        assertTrue(again.isAFriendPrint(master.getPrint().toLowerCase()));
        assertTrue(again.isAFriendPrint(friend.getPrint()));
        assertFalse(again.isAFriendPrint(new JksCertMaker(tmp.newFolder().getPath()).getPrint()));
        assertNotNull(again.getFriendInfo(friend.getPrint(false)));
        assertNotNull(again.getFriendInfo(friend.getPrint()));
        assertNotNull(again.getFriendInfo("master"));
        assertTrue(again.getMyInfo().notBefore <= System.currentTimeMillis());
        // A freshly made certificate reports 364 whole days left.
        assertEquals(364L, again.getMyInfo().daysRemaining.longValue());
        // The nonce is made anew on each load and is not saved with the keystore.
        assertFalse(java.util.Arrays.equals(dev.getNonce(), again.getNonce()));

        // Removing the master is saved straight away, since a fresh load from the same folder no
        // longer finds it.
        again.removeFriendCert("master", again.getMasterCert());
        assertFalse(new JksCertMaker(dir).hasMaster());
    }
}
