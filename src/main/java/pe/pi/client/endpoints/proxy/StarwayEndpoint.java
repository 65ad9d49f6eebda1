package pe.pi.client.endpoints.proxy;

import java.security.SecureRandom;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.util.Hexer;

/**
 * A fake RFID reader (labels "fakerfid", and "screen" without a Swing screen; the label is not
 * used). {"command":"read"} gets {"response":"read","value":<a random 4 byte tag id in hex>},
 * anything else {"response":"unknown command error"}.
 */
public class StarwayEndpoint extends JsonEndpoint {

    private final SecureRandom rand = new SecureRandom();

    public StarwayEndpoint(SCTPStream s, String label, SmallScreen ss) {
        super(s);
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        if ("read".equals(jo.getString("command", "none"))) {
            // Each read draws a new 4-byte id from SecureRandom. Nothing is kept between reads, so
            // repeated reads give unrelated values.
            byte[] tag = new byte[4];
            rand.nextBytes(tag);
            ret.add("value", Hexer.getHex(tag));
            resp = "read";
        }
        ret.add("response", resp);
        return ret.build();
    }
}
