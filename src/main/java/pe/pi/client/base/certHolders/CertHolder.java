package pe.pi.client.base.certHolders;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Our identity: a key and its certificate, known to peers by the certificate's fingerprint.
 */
public interface CertHolder {

    /**
     * SHA-256 of our certificate, upper case hex, with or without colons.
     */
    String getPrint(boolean withColons) throws IOException;

    String getPrint() throws IOException;

    /**
     * Name of the hash behind getPrint.
     */
    String getAlgo();

    PrivateKey getPrivateKey() throws IOException;

    /**
     * Peers know us by this certificate's print.
     */
    X509Certificate getCertificate() throws IOException;
}
