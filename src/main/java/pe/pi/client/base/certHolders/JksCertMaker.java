package pe.pi.client.base.certHolders;

import com.phono.srtplight.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import pe.pi.util.Hexer;

/**
 * Makes our EC P-256 key and self-signed certificate when the keystore has none, and keeps the
 * master (alias "master") and friends (alias = print without colons). Temporary friends live in
 * memory only.
 */
public class JksCertMaker extends JksCertHolder {

    static final String MASTER = "master";
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Read by the constructor, so setKeystorePass must run before any instance is made.
     */
    private static String keystorePass = "device-keystore";
    /**
     * Sixteen fresh random bytes per instance; they are not stored.
     */
    private final byte[] nonce = new byte[16];
    private final Set<String> tempFriends = new HashSet<>();

    public static class CertProps {

        public Long daysRemaining;
        public Long notBefore;
        public Long notAfter;

        CertProps(X509Certificate c) {
            notBefore = c.getNotBefore().getTime();
            notAfter = c.getNotAfter().getTime();
            // Integer division truncates, so 36 hours left gives 1, and the value goes negative
            // after expiry.
            daysRemaining = (notAfter - System.currentTimeMillis()) / DAY;
        }
    }

    public JksCertMaker() throws Exception {
        this(null);
    }

    public JksCertMaker(String homeDir) throws Exception {
        super(homeDir, keystorePass);
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(nonce);
        // A key is made only when there is no "me" entry, so an existing key and its print stay
        // the same across restarts.
        if (!ks.containsAlias(ME)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=" + makeCn());
            long now = System.currentTimeMillis();
            // BigInteger(64, rand) gives a non-negative serial of up to 64 bits.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, new BigInteger(64, rand),
                    new Date(now), new Date(now + getLifespan() * DAY), name, kp.getPublic());
            X509Certificate c = new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
            ks.setKeyEntry(ME, kp.getPrivate(), pass, new Certificate[]{c});
            // Saved at once so the next start reuses this key.
            save();
            Log.info("made new certificate " + getPrint());
        }
    }

    public static void setKeystorePass(String p) {
        keystorePass = p;
    }

    public static boolean allowsPublic() {
        // True only when the system property pi.pe.client.public is "true".
        return Boolean.getBoolean("pi.pe.client.public");
    }

    protected String makeCn() {
        byte[] r = new byte[4];
        new SecureRandom().nextBytes(r);
        // "device-" followed by 8 hex characters from 4 random bytes.
        return "device-" + Hexer.getHex(r);
    }

    /**
     * Days.
     */
    protected int getLifespan() {
        return 365;
    }

    public byte[] getNonce() {
        return nonce;
    }

    static String plain(String print) {
        // The alias form of a print: colons removed, upper case.
        return print.replace(":", "").toUpperCase();
    }

    public synchronized boolean hasMaster() throws KeyStoreException {
        return ks.containsAlias(MASTER);
    }

    public synchronized TlsCertificate getMasterCert() throws Exception {
        Certificate c = ks.getCertificate(MASTER);
        return (c == null) ? null : new BcTlsCrypto().createCertificate(c.getEncoded());
    }

    public synchronized void putMasterCert(TlsCertificate tc) throws Exception {
        Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(tc.getEncoded()));
        // Replaces any earlier master and saves at once.
        ks.setCertificateEntry(MASTER, c);
        save();
    }

    public synchronized void removeFriendCert(String alias, TlsCertificate cert) throws Exception {
        ks.deleteEntry(alias);
        save();
    }

    public synchronized void addTempFriend(String colonOrPlainPrint) {
        // Temporary friends are never saved, so they last only as long as this instance.
        tempFriends.add(plain(colonOrPlainPrint));
    }

    public synchronized String getMasterPrint() throws Exception {
        X509Certificate c = (X509Certificate) ks.getCertificate(MASTER);
        return (c == null) ? null : getPrint(c, true);
    }

    public synchronized boolean isMaster(String colonPrint) throws Exception {
        String m = getMasterPrint();
        // Both sides are compared in plain form, so colons and case do not matter.
        return (m != null) && plain(m).equals(plain(colonPrint));
    }

    public synchronized boolean isAFriendPrint(String colonPrint) throws Exception {
        String p = plain(colonPrint);
        // A friend is a temporary friend, a certificate entry aliased by the plain print, or the
        // master.
        return tempFriends.contains(p) || ks.isCertificateEntry(p) || isMaster(p);
    }

    public synchronized void listFriends() throws KeyStoreException {
        for (String a : Collections.list(ks.aliases())) {
            // Certificate entries include the master, so it is listed here too.
            if (ks.isCertificateEntry(a)) {
                Log.debug("friend " + a);
            }
        }
        for (String t : tempFriends) {
            Log.debug("temporary friend " + t);
        }
    }

    public synchronized CertProps getMyInfo() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        X509Certificate c = getCertificate();
        return (c == null) ? null : new CertProps(c);
    }

    /**
     * key is "master" or a friend's print, with or without colons.
     */
    public synchronized CertProps getFriendInfo(String key) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // Only colons are removed here; the case of key is kept as given.
        X509Certificate c = (X509Certificate) ks.getCertificate(key.replace(":", ""));
        return (c == null) ? null : new CertProps(c);
    }
}
