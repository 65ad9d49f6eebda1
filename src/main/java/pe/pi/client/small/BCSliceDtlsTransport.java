package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCDtlsParameters;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.enums.RTCDtlsRole;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.small.ThreadedAssociation;
import pe.pi.util.Hexer;

/**
 * DTLS 1.2 (BouncyCastle) over the session's CandidateTransport, client or server by the far
 * role. The far certificate must match the signalled fingerprint; then the listener learns who
 * the peer is and the association is started over the DTLS transport.
 */
class BCSliceDtlsTransport {

    private static final UseSRTPData SRTP = new UseSRTPData(new int[]{SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80}, TlsUtils.EMPTY_BYTES);
    private final CertHolder cert;
    private final SliceConnect sc;
    private final BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
    private boolean started;
    private String farFinger;
    private TlsCertificate farCert;
    private byte[] srtpKeys;
    private volatile ThreadedAssociation assoc;

    BCSliceDtlsTransport(RTCIceTransport t, CertHolder c, RTCDtlsParameters local, SliceConnect s) {
        cert = c;
        sc = s;
    }

    /**
     * Returns at once; the handshake runs on its own thread. Later calls do nothing.
     */
    synchronized void start(RTCDtlsParameters far) {
        if (started) {
            return;
        }
        started = true;
        farFinger = far.getFingerprint().getValue();
        boolean client = far.getRole() == RTCDtlsRole.SERVER;
        new Thread(() -> handshake(client), "DTLS-" + (client ? "client" : "server")).start();
    }

    private void handshake(boolean client) {
        try {
            DTLSTransport dtls = client ? new DTLSClientProtocol().connect(new Client(), sc.getCDT())
                    : new DTLSServerProtocol().accept(new Server(), sc.getCDT());
            AssociationListener l = sc.getAssociationListener();
            if (l instanceof PermittedAssociationListener) {
                PermittedAssociationListener pl = (PermittedAssociationListener) l;
                pl.setCert(cert);
                pl.setFarFinger(farFinger);
                pl.verifiedFarCert(farCert);
            }
            assoc = new ThreadedAssociation(dtls, l, client, print(farCert));
            assoc.start();
        } catch (Exception x) {
            Log.error("DTLS handshake failed " + x);
            try {
                sc.getCDT().close();
            } catch (IOException ignore) {
            }
        }
    }

    private String print(TlsCertificate c) throws Exception {
        return Hexer.getHex(MessageDigest.getInstance(cert.getAlgo().toUpperCase()).digest(c.getEncoded()));
    }

    /**
     * Keeps the far leaf certificate if it hashes to the signalled fingerprint, else refuses the
     * handshake.
     */
    private void checkFar(Certificate c) throws IOException {
        try {
            if (c != null && !c.isEmpty() && farFinger != null
                    && print(c.getCertificateAt(0)).equalsIgnoreCase(farFinger.replace(":", ""))) {
                farCert = c.getCertificateAt(0);
                return;
            }
        } catch (Exception x) {
            Log.error("can't hash far certificate " + x);
        }
        Log.error("far certificate does not match fingerprint " + farFinger);
        throw new TlsFatalAlert(AlertDescription.bad_certificate);
    }

    private TlsCredentialedSigner signer(TlsContext ctx) throws IOException {
        Certificate chain;
        try {
            chain = new Certificate(new TlsCertificate[]{crypto.createCertificate(cert.getCertificate().getEncoded())});
        } catch (CertificateEncodingException x) {
            throw new IOException(x);
        }
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(ctx), crypto,
                PrivateKeyFactory.createKey(cert.getPrivateKey().getEncoded()), chain, SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
    }

    void stop() throws IOException {
        if (assoc != null) {
            assoc.close();
        }
        sc.getCDT().close();
    }

    boolean isAssociated() {
        return assoc != null && assoc.isOpen();
    }

    /**
     * [0] the DTLS client's sending keys, [1] the server's; each "key-params" is "inline:" and the
     * base64 of master key (16) and salt (14) from the 60 bytes exported for DTLS-SRTP.
     */
    Properties[] extractCryptoProps() {
        if (srtpKeys == null) {
            return null; // no handshake yet
        }
        Properties[] ret = new Properties[2];
        for (int i = 0; i < 2; i++) {
            byte[] ks = new byte[30];
            System.arraycopy(srtpKeys, 16 * i, ks, 0, 16);
            System.arraycopy(srtpKeys, 32 + 14 * i, ks, 16, 14);
            ret[i] = new Properties();
            ret[i].setProperty("key-params", "inline:" + Base64.getEncoder().encodeToString(ks));
        }
        return ret;
    }

    private class Client extends DefaultTlsClient {

        Client() {
            super(crypto);
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            srtpKeys = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 60);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public Hashtable getClientExtensions() throws IOException {
            Hashtable ext = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
            TlsSRTPUtils.addUseSRTPExtension(ext, SRTP);
            return ext;
        }

        @Override
        public TlsAuthentication getAuthentication() throws IOException {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate sc) throws IOException {
                    checkFar(sc.getCertificate());
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest cr) throws IOException {
                    return signer(context);
                }
            };
        }
    }

    private class Server extends DefaultTlsServer {

        private boolean srtp;

        Server() {
            super(crypto);
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            srtpKeys = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 60);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return new int[]{CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256};
        }

        @Override
        public void processClientExtensions(Hashtable ext) throws IOException {
            super.processClientExtensions(ext);
            UseSRTPData u = TlsSRTPUtils.getUseSRTPExtension(ext);
            srtp = u != null && Arrays.stream(u.getProtectionProfiles()).anyMatch(p -> p == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80);
        }

        @Override
        public Hashtable getServerExtensions() throws IOException {
            Hashtable ext = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
            if (srtp) {
                TlsSRTPUtils.addUseSRTPExtension(ext, SRTP);
            }
            return ext;
        }

        @Override
        public CertificateRequest getCertificateRequest() throws IOException {
            return new CertificateRequest(new short[]{ClientCertificateType.ecdsa_sign},
                    TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
        }

        @Override
        public void notifyClientCertificate(Certificate c) throws IOException {
            checkFar(c);
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
            return signer(context);
        }
    }
}
