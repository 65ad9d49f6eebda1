package pe.pi.client.endpoints.cam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Serves the newest JPEG file of the folder named by the label ("pics" gives ./pics).
 * {"command":"read"} gets {"response":"read","name":<file name>,"image":"data:image/jpeg;base64,..."},
 * or {"response":"no picture error"} when the folder holds no .jpg/.jpeg file; anything else gets
 * {"response":"unknown command error"}.
 */
public class JpegDirCameraEndpoint extends JsonEndpoint {

    private final File dir;

    public JpegDirCameraEndpoint(SCTPStream s, String label, SmallScreen ss) throws IOException {
        super(s);
        // The label is used as a path relative to the working directory.
        dir = new File(label);
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("no picture folder " + dir.getAbsolutePath());
        }
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        if ("read".equals(jo.getString("command", "none"))) {
            resp = "no picture error";
            File newest = null;
            // Only names ending .jpg or .jpeg count, in any case. listFiles gives null on an I/O
            // error, and that is treated as an empty folder.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".jpg") || n.toLowerCase().endsWith(".jpeg"));
            for (File f : (files == null) ? new File[0] : files) {
                // Strict greater-than keeps the first listed file when modification times tie.
                if (newest == null || f.lastModified() > newest.lastModified()) {
                    newest = f;
                }
            }
            try {
                if (newest != null) {
                    byte[] jpeg = Files.readAllBytes(newest.toPath());
                    ret.add("name", newest.getName());
                    ret.add("image", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg));
                    resp = "read";
                }
            } catch (IOException x) {
                // A file that cannot be read gets "read error", with no name or image.
                resp = "read error";
            }
        }
        ret.add("response", resp);
        return ret.build();
    }
}
