/*
 * Shows a slide fetched from the url field of a JSON request: http or https content is read fully
 * into memory and handed to the image screen as bytes. Other schemes are logged, failures are
 * logged, and the request object itself is returned as the reply.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.sctp4j.sctp.SCTPStream;

public class SlideEndpoint extends JsonEndpoint {
 
    private final ImageScreen ss;
    
    public SlideEndpoint(SCTPStream s, String label, SmallScreen screen) {
        super(s);
        // Throws ClassCastException unless the screen also implements ImageScreen.
        ss = (ImageScreen)screen;
    }
    public JsonObject  onJsonMessage(JsonObject jo) {
        String url = jo.getString("url", null);
        Log.debug("url is " + url)   ;     
        try {
            if (url != null) {
                URL u = new URL(url);
                String proto = u.getProtocol();
                if ("http".equalsIgnoreCase(proto) || "https".equalsIgnoreCase(proto)) {
                    URLConnection con = u.openConnection();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    try (DataInputStream in = new DataInputStream(con.getInputStream())) {
                        int n;
                        // Copies the body in 4096-byte chunks until end of stream, so the whole
                        // image is held in memory before showImage.
                        while ((n = in.read(chunk)) != -1) {
                            bo.write(chunk, 0, n);
                        }
                    }
                    byte[] buffer = bo.toByteArray();
                    Log.debug("read " + buffer.length);
                    ss.showImage(buffer);
                } else {
                    Log.debug("unsupported url scheme " + proto);
                }
            }
        } catch (Exception e) {
            Log.error("can't show slide " + url + " " + e);
        }
        return jo ;
            
    }
    
}
