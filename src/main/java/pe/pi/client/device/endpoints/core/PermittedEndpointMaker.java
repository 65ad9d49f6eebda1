package pe.pi.client.device.endpoints.core;

import com.phono.srtplight.Log;

import javax.json.Json;
import javax.json.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.Hexer;

/**
 * The ownership and permission gate for an association, and the core "cert" channel. The first
 * verified peer of a device with no master becomes its master; after that only the master, friends,
 * temporary friends or, in public mode, anyone may stay associated.
 */
public class PermittedEndpointMaker implements PermittedAssociationListener {

    protected JksCertMaker cert;
    protected String farFinger;
    protected TlsCertificate farCert;

    public PermittedEndpointMaker() {
    }

    @Override
    public void onAssociated(Association a) throws IllegalAccessError {
        boolean ok = false;
        boolean added = false;
        try {
            // A masterless device takes a master only when a far certificate was given. Without
            // one, the peer needs a friend print or public mode.
            if ((farCert != null) && !cert.hasMaster()) {
                cert.putMasterCert(farCert);
                Log.info("new master " + farFinger);
                added = ok = true;
            } else {
                ok = cert.isAFriendPrint(farFinger) || JksCertMaker.allowsPublic();
            }
        } catch (Exception x) {
            Log.error("can't check peer " + farFinger + " because " + x.toString());
        }
        // Throwing is the only way this method refuses an association; returning normally admits
        // it.
        if (!ok) {
            throw new IllegalAccessError("peer " + farFinger + " is not permitted");
        }
        // addedMaster runs only after the checks have passed and the master certificate has been
        // stored.
        if (added) {
            addedMaster();
        }
    }

    @Override
    public void onDisAssociated(Association a) {
        Log.debug("disassociated " + farFinger);
    }

    @Override
    public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
        // Listeners are chosen per stream. An unknown label closes only that stream and leaves the
        // association up.
        SCTPStreamListener l = mkEndpointForLabel(label, s);
        if (l != null) {
            s.setSCTPStreamListener(l);
        } else {
            Log.warn("no endpoint for label " + label + " closing stream");
            s.close();
        }
    }

    @Override
    public void onRawStream(SCTPStream s) {
        Log.debug("ignoring raw stream");
    }

    @Override
    public void verifiedFarCert(TlsCertificate farCert) {
        this.farCert = farCert;
    }

    @Override
    public void setCert(CertHolder ours) {
        // Any CertHolder that is not a JksCertMaker throws ClassCastException here.
        cert = (JksCertMaker) ours;
    }

    @Override
    public void setFarFinger(String farColonPrint) {
        farFinger = farColonPrint;
    }

    /**
     * Hook for subclasses, run once a new master has been stored; it does nothing here.
     */
    public void addedMaster() {
    }

    protected SCTPStreamListener mkEndpointForLabel(String label, SCTPStream s) throws Exception {
        return "cert".equals(label) ? new CertEndpoint(s) : null;
    }

    /**
     * {"action":"borrow","nonce":N} with our nonce makes the far peer a temporary friend and is
     * answered with our name, print and default page; anything else gets {"status":"fail"}.
     */
    class CertEndpoint extends JsonEndpoint {

        CertEndpoint(SCTPStream s) {
            super(s);
        }

        @Override
        public JsonObject onJsonMessage(JsonObject m) {
            try {
                // The nonce is compared as hex, without regard to case.
                String nonce = Hexer.getHex(cert.getNonce());
                if ("borrow".equals(m.getString("action", "")) && nonce.equalsIgnoreCase(m.getString("nonce", ""))) {
                    X500Name me = X500Name.getInstance(cert.getCertificate().getSubjectX500Principal().getEncoded());
                    // Uses the first CN of our own subject; a subject with no CN throws and the
                    // reply is a fail.
                    String cn = IETFUtils.valueToString(me.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                    // The friend added is farFinger, the print set for this association, not
                    // anything taken from the message.
                    cert.addTempFriend(farFinger);
                    return Json.createObjectBuilder().add("status", "ok").add("name", cn)
                            .add("id", cert.getPrint(false))
                            .add("page", System.getProperty("pe.pi.client.small.defaultPage", "index.html")).build();
                }
            } catch (Exception x) {
                Log.error("cert request failed " + x.toString());
            }
            return Json.createObjectBuilder().add("status", "fail").build();
        }
    }
}
