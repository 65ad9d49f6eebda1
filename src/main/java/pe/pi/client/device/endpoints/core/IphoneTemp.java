package pe.pi.client.device.endpoints.core;

import com.phono.srtplight.Log;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Label "iphonetempfriend": {"action":"friend"} makes the far peer a temporary friend, shows its
 * print on the screen and is answered {"status":"ok"}.
 */
public class IphoneTemp extends JsonEndpoint {

    private final SmallScreen ss;
    private final JksCertMaker certMaker;

    public IphoneTemp(SCTPStream s, SmallScreen ss, JksCertMaker certMaker) {
        super(s);
        this.ss = ss;
        this.certMaker = certMaker;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject m) {
        // A message without "action", or with any other action, gets no reply at all rather than a
        // fail status.
        if (!"friend".equals(m.getString("action", ""))) {
            return null;
        }
        // The friend added is the peer of this stream's association, so the message itself never
        // names who is added.
        String peer = _stream.getAssociation().getPeerId();
        certMaker.addTempFriend(peer);
        Log.info("temporary friend " + peer);
        ss.showMessage(peer);
        return Json.createObjectBuilder().add("status", "ok").build();
    }
}
