/*
 * Adapts a SliceConnect to the JSON signalling base class. Each local candidate from trickling
 * becomes a JSON "candidate" message for the CandidateSender, addressed from our colon-free
 * fingerprint to the peer's. It also exposes the connection's credentials, fingerprint and DTLS
 * setup string. The constructor casts the face to SliceConnect, so any other IceConnectFace fails
 * with ClassCastException.
 */
package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCIceCandidate;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.base.dataChannel.CandidateSender;
import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.base.dataChannel.IceConnectJSON;

public class SliceConnectJSON extends IceConnectJSON {

    final SliceConnect _mice;

    public SliceConnectJSON(IceConnectFace f) {
        super(f);
        _mice = (SliceConnect) f;
    }

    public SliceConnect getMice() {
        return _mice;
    }
    
    @Override
    public void startIce(CandidateSender cs){
        Consumer<Object> cons = ((Object c) -> {
            JsonObject j = buildCandidateJson((RTCIceCandidate) c);
            cs.sendCandidate(j);
        });
        _mice.startCandidateTrickle(cons);
        _mice.startIce();
    }

    public JsonObject buildCandidateJson(RTCIceCandidate candy) {
        String nonsense = "";
        // The nonsense field stays empty until the peer's nonce is known.
        if (_theirNonce != null) {
            nonsense = RDVSocket.mkNonsense(_them, _us, _theirNonce);
        }
        // Colons are stripped, e.g. "AB:CD" becomes "ABCD", which requires the far fingerprint to
        // be set already.
        String farPrint = _mice.getFarFingerprint().replaceAll(":", "");

        return Json.createObjectBuilder().
                add("from", getUs()).
                add("to", farPrint).
                add("type", "candidate").
                add("sdpMLineIndex", "0").
                add("session", _session).
                add("candidate", mkCandidateJson(candy)).
                add("nonsense", nonsense).
                build();
    }

    public JsonObjectBuilder mkCandidateJson(RTCIceCandidate candy) {
        // Component is always "1" and generation "0". The port is cast to int so its digits are
        // appended; concatenating the raw char would insert a character instead.
        JsonObjectBuilder ret
                = Json.createObjectBuilder().
                        add("foundation", "" + candy.getFoundation()).
                        add("component", "1").
                        add("protocol", candy.getProtocol().toString()).
                        add("priority", "" + candy.getPriority()).
                        add("ip", candy.getIp()).
                        add("port", "" + (int) candy.getPort()).
                        add("type", candy.getType().toString()).
                        add("generation", "0").
                        add("ufrag", getUfrag());
        String relAddr = candy.getRelatedAddress();
        // raddr and rport are added only when the candidate has a related address.
        if (relAddr != null) {
            ret = ret.add("raddr", relAddr).
                    add("rport", "" + (int) candy.getRelatedPort());
        }
        return ret;
    }

    @Override
    public JsonArrayBuilder mkCandidates() {
        JsonArrayBuilder ret = Json.createArrayBuilder();
        List candies = _mice.getCandidates();
        for (Object candy : candies) {
            ret.add(mkCandidateJson((RTCIceCandidate) candy));
        }
        return ret;
    }

    public Properties[] extractCryptoProps() {
        return _mice.extractCryptoProps();
    }

    public CandidateTransport getCDT() {
        return _mice.getCDT();
    }

    public String getFarFingerprint() {
        return _mice.getFarFingerprint();
    }

    String getUs() {
        // The local fingerprint without colons, the same form used for the "to" field.
        return _mice.getPrint().replace(":", "");
    }

    String getPrint() {
        return _mice.getPrint();
    }

    String getSetup() {
        // "active" when the local side is the DTLS client, otherwise "passive".
        return _mice.getDtlsClientRole() ? "active" : "passive";
    }

    String getPass() {
        return _mice.getPass();
    }

    String getUfrag() {
        return _mice.getUfrag();
    }

    
}
