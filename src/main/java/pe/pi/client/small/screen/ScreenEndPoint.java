/*
 * Answers JSON requests from an SCTP stream by driving an image screen. Only the command show is
 * acted on: a tag starting with data:image is passed to showImage and answered ok, and any other
 * tag gets fail. Other commands get unknown command error.
 */
package pe.pi.client.small.screen;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.sctp4j.sctp.SCTPStream;

public class ScreenEndPoint extends JsonEndpoint {
    ImageScreen _screen;
    public ScreenEndPoint(SCTPStream s, String label, SmallScreen screen) {
        super(s);
        // Throws ClassCastException unless the screen also implements ImageScreen.
        _screen = (ImageScreen)screen;
    }
    
    public JsonObject onJsonMessage(JsonObject jo) {
        String command;
        String resp = "unknown command error";
        String tag;
        JsonObjectBuilder ret = Json.createObjectBuilder();
        command = jo.getString("command", "none");
        switch (command) {
            case "show" :
                tag = jo.getString("tag", "");
                if (tag.startsWith("data:image")){
                    _screen.showImage(tag);
                    resp = "ok";
                } else {
                    resp = "fail";
                }
                break;
            default:
                break;
        }
        ret.add("response", resp);
        return ret.build();
    }
}
