package pe.pi.client.base.certHolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pe.pi.util.Hexer;

/**
 * Our key and certificate, kept under the alias "me" in a JKS keystore file in homeDir (null means
 * the working directory).
 */
public class JksCertHolder implements CertHolder {

    protected static final String ME = "me";
    protected final File ksFile;
    protected final char[] pass;
    protected final KeyStore ks;

    public JksCertHolder(String homeDir, String keystorePass) throws Exception {
        // The file is always named keystore.jks inside homeDir.
        ksFile = new File(homeDir == null ? "." : homeDir, "keystore.jks");
        pass = keystorePass.toCharArray();
        ks = KeyStore.getInstance("JKS");
        // With no file, the store starts empty, and nothing is written until save. A wrong
        // password fails here.
        if (ksFile.exists()) {
            try (FileInputStream in = new FileInputStream(ksFile)) {
                ks.load(in, pass);
            }
        } else {
            ks.load(null, pass);
        }
    }

    /**
     * Rewrites the whole file, and every failure surfaces as IOException.
     */
    protected synchronized void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(ksFile)) {
            ks.store(out, pass);
        } catch (Exception x) {
            throw new IOException(x);
        }
    }

    /**
     * SHA-256 of the certificate, upper case hex, "AB:CD:..." with colons.
     */
    public static String getPrint(X509Certificate c, boolean withColons) throws IOException {
        try {
            String hex = Hexer.getHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
            // A colon goes after every pair except the last, so "ABCDEF" becomes "AB:CD:EF".
            return withColons ? hex.replaceAll("(..)(?!$)", "$1:") : hex;
        } catch (Exception x) {
            // A missing certificate (c null) also arrives here as IOException.
            throw new IOException(x);
        }
    }

    @Override
    public String getPrint(boolean withColons) throws IOException {
        return getPrint(getCertificate(), withColons);
    }

    @Override
    public String getPrint() throws IOException {
        return getPrint(true);
    }

    @Override
    public String getAlgo() {
        return "sha-256";
    }

    @Override
    public synchronized PrivateKey getPrivateKey() throws IOException {
        try {
            // If there is no "me" entry, this returns null.
            return (PrivateKey) ks.getKey(ME, pass);
        } catch (Exception x) {
            throw new IOException(x);
        }
    }

    @Override
    public synchronized X509Certificate getCertificate() throws IOException {
        try {
            return (X509Certificate) ks.getCertificate(ME);
        } catch (Exception x) {
            throw new IOException(x);
        }
    }
}
