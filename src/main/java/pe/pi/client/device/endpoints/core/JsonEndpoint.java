package pe.pi.client.device.endpoints.core;

import com.phono.srtplight.Log;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * A stream listener that takes one JSON object per message and sends back the non-null reply of
 * onJsonMessage. It does not register itself on the stream.
 */
public abstract class JsonEndpoint implements SCTPStreamListener {

    protected SCTPStream _stream;

    public JsonEndpoint(SCTPStream s) {
        _stream = s;
    }

    public abstract JsonObject onJsonMessage(JsonObject m);

    /**
     * The object goes out as its JSON text in one string message.
     */
    public void sendJson(JsonObject jo) throws Exception {
        _stream.send(jo.toString());
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        // Input that is not a single JSON object, or a reply that cannot be sent, is only logged.
        // The stream stays open and the sender gets nothing back.
        try (JsonReader reader = Json.createReader(new StringReader(message))) {
            JsonObject reply = onJsonMessage(reader.readObject());
            if (reply != null) {
                sendJson(reply);
            }
        } catch (Exception x) {
            Log.error("Json message " + message + " failed: " + x.toString());
        }
    }

    @Override
    public void close(SCTPStream s) {
        // s may be null here; only the label lookup is guarded.
        Log.debug("closed json endpoint " + ((s == null) ? "" : s.getLabel()));
    }
}
