package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Drives the Open Pixel Control server in the label, opc:host:port. {"command":"set","channel":0,
 * "pixels":[r,g,b,...]} is sent as one OPC "set pixel colours" message and replied to with
 * {"response":"set"} ({"response":"error"} if it could not be written); anything else gets
 * {"response":"unknown command error"}. The connection is made on the first set, and again after a
 * failure.
 */
public class OpenPixelControlEndPoint extends JsonEndpoint {

    private final String host;
    private final int port;
    private Socket sock;

    public OpenPixelControlEndPoint(SCTPStream s, String label, SmallScreen ss) {
        super(s);
        // The label must be opc:host:port. A missing or non-numeric part throws from the
        // constructor.
        String[] parts = label.split(":");
        host = parts[1];
        port = Integer.parseInt(parts[2]);
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        if ("set".equals(jo.getString("command", "none"))) {
            // A set without a pixels array throws; JsonEndpoint logs it and sends no reply.
            JsonArray pixels = jo.getJsonArray("pixels");
            // One byte per array entry after a 4-byte header: 6 entries make a 10-byte frame with
            // length bytes 0 and 6.
            byte[] frame = new byte[4 + pixels.size()];
            // Only the low 8 bits of the channel are kept, so 256 is sent as channel 0.
            frame[0] = (byte) jo.getInt("channel", 0);
            // Command 0 is the OPC set pixel colours message.
            frame[1] = 0;
            // The length is a big-endian 16-bit value. Above 65535 entries it wraps, though every
            // byte is still written.
            frame[2] = (byte) (pixels.size() >> 8);
            frame[3] = (byte) pixels.size();
            for (int i = 0; i < pixels.size(); i++) {
                // Each value keeps only its low 8 bits, so 256 becomes 0 and -1 becomes 255.
                frame[4 + i] = (byte) pixels.getInt(i);
            }
            try {
                if (sock == null) {
                    sock = new Socket();
                    sock.connect(new InetSocketAddress(host, port), 5000);
                }
                sock.getOutputStream().write(frame);
                resp = "set";
            } catch (IOException x) {
                Log.error("opc " + host + ":" + port + " " + x.toString());
                close(_stream);
                resp = "error";
            }
        }
        return Json.createObjectBuilder().add("response", resp).build();
    }

    @Override
    public void close(SCTPStream s) {
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (IOException x) {
        }
        sock = null;
    }
}
