package pe.pi.client.endpoints.cam;

import com.phono.srtplight.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Runs the program named by the label from the working directory ("camera" gives ./camera) and
 * sends each JPEG frame of its output (FFD8 .. FFD9) as {"image":"data:image/jpeg;base64,..."}.
 * Messages from the far side get no reply. Closing the stream ends the program; if it
 * cannot be run, that is logged and no frames are sent.
 */
public class JpegPipeCameraEndpoint extends JsonEndpoint {

    private final String label;
    Process proc;

    public JpegPipeCameraEndpoint(SCTPStream s, String label, SmallScreen ss) {
        super(s);
        this.label = label;
        // The program runs on its own thread so the constructor returns at once. proc stays null
        // until exec succeeds, and close allows for that.
        Thread excer = new Thread(() -> {
            try {
                proc = Runtime.getRuntime().exec("./" + label);
                // The error output is drained on another thread so the program is not held up
                // writing to a full pipe, which would stall the frames.
                mkGulp(proc.getErrorStream());
                readFrames(proc.getInputStream());
                Log.debug(label + " exited " + proc.waitFor());
            } catch (Exception ex) {
                Log.error(label + " camera failed " + ex.getMessage());
            }
        }, "jpegpipe-" + label);
        excer.setPriority(Thread.MIN_PRIORITY);
        excer.start();
    }

    private void readFrames(InputStream is) throws Exception {
        InputStream in = new BufferedInputStream(is);
        ByteArrayOutputStream frame = null;
        int prev = -1;
        int b;
        while ((b = in.read()) != -1) {
            if (frame != null) {
                frame.write(b);
                // A frame ends at the first FF D9 after its start and includes both marker bytes.
                if (prev == 0xFF && b == 0xD9) {
                    String img = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(frame.toByteArray());
                    sendJson(Json.createObjectBuilder().add("image", img).build());
                    frame = null;
                    // Setting b to -1 clears prev, so the FF of a marker cannot pair with the next
                    // byte into another marker.
                    b = -1;
                }
            } else if (prev == 0xFF && b == 0xD8) {
                frame = new ByteArrayOutputStream();
                frame.write(0xFF);
                frame.write(0xD8);
                // Bytes before FF D8 are dropped. The marker is written by hand because its FF was
                // read before the frame existed.
                b = -1;
            }
            prev = b;
        }
    }

    private void mkGulp(InputStream st) {
        Thread consume = new Thread(() -> {
            String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(st))) {
                while ((line = br.readLine()) != null) {
                    Log.debug("gulp E->" + line);
                }
            } catch (IOException e) {
                Log.warn("gulp error" + e.getMessage());
            }
        }, "gulpE");
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        return null;
    }

    @Override
    public void close(SCTPStream s) {
        Log.debug("close " + label);
        // proc is null if the program never started, or if close comes before exec returns.
        if (proc != null) {
            proc.destroy();
        }
    }
}
