package pe.pi.client.endpoints.cam;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Drives a Jumping Sumo drone at host:port, the system property pe.pi.client.sumo (default
 * localhost:44444). {"command":"drive","speed":s,"turn":t} (whole numbers), {"command":"jump"} and
 * {"command":"stop"} are passed to the drone as one JSON line each and replied to with
 * {"response":<command>}, or {"response":"no drone error"} when the drone cannot be reached; anything
 * else gets {"response":"unknown command error"}. The connection is made on the first command, and
 * again after a failure.
 */
public class Sumo extends JsonEndpoint {

    private final String label;
    private Socket sock;

    public Sumo(String label, SCTPStream s, SmallScreen ss) {
        super(s);
        this.label = label;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String command = jo.getString("command", "none");
        String resp = "unknown command error";
        switch (command) {
            case "drive":
            case "jump":
            case "stop":
                JsonObjectBuilder cmd = Json.createObjectBuilder().add("command", command);
                if (command.equals("drive")) {
                    // A missing or non-numeric speed or turn is sent as 0.
                    cmd.add("speed", jo.getInt("speed", 0)).add("turn", jo.getInt("turn", 0));
                }
                // resp is set before sending, so a successful send echoes the command; a failure
                // overwrites it.
                resp = command;
                try {
                    if (sock == null) {
                        // The property is read at each connect, so a change takes effect after the
                        // next failure. A value with no colon throws an unchecked exception that
                        // is not caught here; JsonEndpoint logs it and sends no reply.
                        String[] hp = System.getProperty("pe.pi.client.sumo", "localhost:44444").split(":");
                        sock = new Socket();
                        // The connect waits at most 3000 ms.
                        sock.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 3000);
                    }
                    OutputStream out = sock.getOutputStream();
                    out.write((cmd.build().toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException x) {
                    Log.error(label + " drone " + x.toString());
                    // This drops the socket so the next command reconnects; the channel stream
                    // itself stays open.
                    close(_stream);
                    resp = "no drone error";
                }
                break;
            default:
                break;
        }
        return Json.createObjectBuilder().add("response", resp).build();
    }

    @Override
    public void close(SCTPStream s) {
        try {
            // Errors on close are ignored, and sock is cleared anyway so the next command
            // reconnects.
            if (sock != null) {
                sock.close();
            }
        } catch (IOException x) {
        }
        sock = null;
    }
}
