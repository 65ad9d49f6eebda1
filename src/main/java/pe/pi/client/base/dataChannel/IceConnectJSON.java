package pe.pi.client.base.dataChannel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.small.RDVSocket;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Offer, answer and candidates of one session as JSON (the SDP as JSON, see RDVTester's dummy
 * offer), driving an IceConnectFace. The offerer is ICE controlling and DTLS client.
 */
public abstract class IceConnectJSON {

    public String _session;
    public String _mid;
    protected String _them, _us, _theirNonce;
    public PropertyChangeListener onPropertyChange;
    private final IceConnectFace _face;
    private Runnable _cleanup;

    public IceConnectJSON(IceConnectFace f) {
        _face = f;
    }

    public abstract void startIce(CandidateSender cs);

    public abstract JsonArrayBuilder mkCandidates();

    public void setMid(String mid) {
        _mid = mid;
    }

    /**
     * pairId is "PRINT" or "PRINT:NONCE"; with a nonce the offer carries the nonsense that proves
     * we know it. daysRemaining is not sent.
     */
    public JsonObject mkOffer(String pairId, Long daysRemaining) {
        // Splits at the first colon only, so "P:N:X" gives them "P" and nonce "N:X".
        String[] bits = pairId.split(":", 2);
        _them = bits[0];
        _theirNonce = (bits.length > 1) ? bits[1] : null;
        // Our print without colons, the same form as _them.
        _us = _face.getPrint().replace(":", "");
        _session = _them + "-" + _us + "-" + System.currentTimeMillis();
        _face.setOfferer(true);
        // Without a nonce, nonsense is sent as an empty string.
        String nonsense = (_theirNonce == null) ? "" : RDVSocket.mkNonsense(_them, _us, _theirNonce);
        // setMid must have run first, because a null mid cannot be added to the JSON.
        return mkMessage("offer", mkSdp("actpass", new JsonObjectBuilder[0], new String[]{_mid})).add("nonsense", nonsense).build();
    }

    public void setCleanupCB(Runnable r) {
        _cleanup = r;
        _face.setCleanup(r);
    }

    public void setOffer(JsonObject offer) throws Exception {
        // getString throws if session or from is missing.
        _session = offer.getString("session");
        _them = offer.getString("from");
        _us = _face.getPrint().replace(":", "");
        JsonObject content = getContent(offer);
        _mid = content.getString("mid");
        _face.setOfferer(false);
        // "passive" makes us the DTLS client; "actpass" or "active" leave the offerer as client.
        _face.setDtlsClientRole("passive".equals(content.getString("setup", "actpass")));
        setFar(content);
    }

    public void setAnswer(JsonObject answer) throws Exception {
        JsonObject content = getContent(answer);
        // If the answerer is "active" it is the DTLS client, so we are not. A missing setup counts
        // as passive, which makes us the client.
        _face.setDtlsClientRole(!"active".equals(content.getString("setup", "passive")));
        setFar(content);
    }

    /**
     * farInfo (the far certificate's dates, may be null) is not sent.
     */
    public JsonObject mkAnswer(JksCertMaker.CertProps farInfo) {
        return mkAnswer(new JsonObjectBuilder[0], new String[]{_mid});
    }

    /**
     * The data content (mid mids[0]) followed by the given media contents.
     */
    public JsonObject mkAnswer(JsonObjectBuilder[] media, String[] mids) {
        // The answer's setup mirrors our role: client means "active".
        String setup = _face.getDtlsClientRole() ? "active" : "passive";
        return mkMessage("answer", mkSdp(setup, media, mids)).build();
    }

    public void setAssociationListener(AssociationListener al) {
        // Only a PermittedAssociationListener receives the certificate and fingerprint callbacks;
        // for other listeners these calls go nowhere.
        PermittedAssociationListener pal = (al instanceof PermittedAssociationListener) ? (PermittedAssociationListener) al : null;
        _face.setAssociationListener(new PermittedAssociationListener() {
            @Override
            public void onAssociated(Association a) {
                al.onAssociated(a);
                // Fired only after the listener returns normally.
                fire("+");
            }

            @Override
            public void onDisAssociated(Association a) {
                try {
                    al.onDisAssociated(a);
                    fire("-");
                } finally {
                    // Cleanup runs even if the listener throws.
                    runCleanup();
                }
            }

            @Override
            public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                al.onDCEPStream(s, label, type);
            }

            @Override
            public void onRawStream(SCTPStream s) {
                al.onRawStream(s);
            }

            @Override
            public void verifiedFarCert(TlsCertificate farCert) {
                if (pal != null) {
                    pal.verifiedFarCert(farCert);
                }
            }

            @Override
            public void setCert(CertHolder ours) {
                if (pal != null) {
                    pal.setCert(ours);
                }
            }

            @Override
            public void setFarFinger(String farColonPrint) {
                if (pal != null) {
                    pal.setFarFinger(farColonPrint);
                }
            }
        });
    }

    public void addRemoteCandidate(JsonObject msg) {
        addCandidate(msg.getJsonObject("candidate"));
    }

    public boolean isAssociated() {
        return _face.isAssociated();
    }

    public void stop() {
        try {
            _face.stop();
        } finally {
            runCleanup();
        }
    }

    /**
     * The callback is taken and cleared under the lock, so it runs at most once, whether from stop
     * or from disassociation. It runs outside the lock.
     */
    private void runCleanup() {
        Runnable c;
        synchronized (this) {
            c = _cleanup;
            _cleanup = null;
        }
        if (c != null) {
            c.run();
        }
    }

    private void fire(String v) {
        if (onPropertyChange != null) {
            onPropertyChange.propertyChange(new PropertyChangeEvent(this, "association", null, v));
        }
    }

    private void setFar(JsonObject content) throws Exception {
        _face.setFarFingerprint(content.getJsonObject("fingerprint").getString("print"));
        JsonObject ice = content.getJsonObject("ice");
        // Candidates are handed over only after buildIce has the far credentials.
        _face.buildIce(ice.getString("ufrag"), ice.getString("pwd"));
        if (content.containsKey("candidates")) {
            content.getJsonArray("candidates").forEach(c -> addCandidate((JsonObject) c));
        }
    }

    private void addCandidate(JsonObject c) {
        _face.addCandidate(str(c, "foundation"), str(c, "component"), str(c, "protocol"), str(c, "priority"),
                str(c, "ip"), str(c, "port"), str(c, "type"), str(c, "raddr"), str(c, "rport"));
    }

    private static String str(JsonObject o, String k) {
        JsonValue v = o.get(k);
        // Non-string values, such as a numeric port, become their JSON text. Missing keys give
        // null.
        return (v == null) ? null : (v instanceof JsonString) ? ((JsonString) v).getString() : v.toString();
    }

    /**
     * The application content, else the first one.
     */
    private static JsonObject getContent(JsonObject m) {
        // The last application content wins; with none, the first content is used; an empty array
        // gives null.
        JsonObject ret = null;
        for (JsonValue v : m.getJsonObject("sdp").getJsonArray("contents")) {
            JsonObject c = (JsonObject) v;
            if (ret == null || "application".equals(c.getJsonObject("media").getString("type", ""))) {
                ret = c;
            }
        }
        return ret;
    }

    private JsonObjectBuilder mkMessage(String type, JsonObject sdp) {
        return Json.createObjectBuilder().add("to", _them).add("from", _us).add("type", type)
                .add("session", _session).add("sdp", sdp);
    }

    private JsonObject mkSdp(String setup, JsonObjectBuilder[] media, String[] mids) {
        // The data content always comes first, with mid mids[0], so mids must not be empty.
        JsonArrayBuilder contents = Json.createArrayBuilder().add(Json.createObjectBuilder()
                .add("candidates", mkCandidates())
                .add("codecs", Json.createArrayBuilder())
                .add("sctpmap", Json.createArrayBuilder())
                .add("ice", Json.createObjectBuilder().add("ufrag", _face.getUfrag()).add("pwd", _face.getPass()).add("options", "trickle"))
                .add("media", Json.createObjectBuilder().add("type", "application").add("port", "9").add("proto", "UDP/DTLS/SCTP")
                        .add("pts", Json.createArrayBuilder().add("webrtc-datachannel")))
                .add("connection", Json.createObjectBuilder().add("nettype", "IN").add("addrtype", "IP4").add("address", "0.0.0.0"))
                .add("fingerprint", Json.createObjectBuilder().add("hash", "sha-256").add("print", _face.getPrint()).add("required", "1"))
                .add("setup", setup)
                .add("mid", mids[0]));
        JsonArrayBuilder group = Json.createArrayBuilder();
        for (JsonObjectBuilder m : media) {
            contents.add(m);
        }
        // BUNDLE lists the mids in the given order, so they should follow the order of the
        // contents.
        for (String mid : mids) {
            group.add(mid);
        }
        return Json.createObjectBuilder().add("contents", contents)
                .add("session", Json.createObjectBuilder().add("username", "-").add("id", "" + System.currentTimeMillis()).add("ver", "2")
                        .add("nettype", "IN").add("addrtype", "IP4").add("address", "127.0.0.1"))
                .add("group", Json.createObjectBuilder().add("type", "BUNDLE").add("contents", group))
                .build();
    }
}
