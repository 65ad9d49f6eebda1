/*
 * Exposes one Linux sysfs GPIO line to a JSON peer on an SCTP stream. The constructor looks for a
 * /sys/class/gpio entry named exactly as the label and keeps its value file. A "read" command
 * queues readValue on a single-thread executor, which sends the reading as its own message, while
 * the direct reply is just "pending". A "write" command writes "1" or "0" to the file before
 * replying "ok". close cancels the timer and shuts the executor down, and a static writeValue
 * writes the same way to any path.
 */
package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class GpioDigitalEndpoint extends JsonEndpoint {
    /**
     * Stays null when no matching entry or value file exists; reads and writes then fail inside
     * their try blocks and are only logged, with readValue returning "0".
     */
    File digitalFile = null;
    Timer tick;
    SCTPStream _stream;
    private String _label;
    private SmallScreen _lcd;
    /**
     * One worker thread, so queued reads run one at a time in arrival order.
     */
    private final ExecutorService exService;
    private Thread readerT;
    

    public GpioDigitalEndpoint(SCTPStream s) {
        // Uses the stream's own label, so s must not be null here.
        this(s, s.getLabel());
        _stream = s;
    }

    public GpioDigitalEndpoint(SCTPStream s,String label, SmallScreen lcd) {
        this(s, label);
        _lcd = lcd;
    }
    public GpioDigitalEndpoint(SCTPStream s,String label) {
        super(s);
        _label = label;
        tick = new Timer(true);
        File rdir = new File("/sys/class/gpio/");
        // find the gpio directory named after the label, then its "value" file
        FileFilter fnf = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Exact name match: a label of gpio17 selects /sys/class/gpio/gpio17.
                boolean ret = f.getName().equals(_label);
                Log.debug("gpio is ? " + f.getName() + " " + ret);
                return ret;
            }
        };
        // listFiles returns null when the directory is missing or unreadable, hence the null check
        // below.
        File[] files = rdir.listFiles(fnf);
        FileFilter lff = new FileFilter() {
            @Override
            public boolean accept(File f) {
                boolean ret = f.getName().equals("value");
                Log.debug(_label +" ? " + f.getName() + " " + ret);
                return ret;
            }
        };
        if (files != null && files.length > 0) {
            // Only the first matching entry is searched for its value file.
            File[] as = files[0].listFiles(lff);
            if (as.length > 0) {
                digitalFile = as[0];
            }
        }
        exService = Executors.newSingleThreadExecutor();
        Log.debug("Digital endpoint using " + digitalFile);
    }
    /**
     * Returns "0" when opening or reading fails, and null for an empty file, since readLine gives
     * null at end of stream.
     */
    public String readValue() {
        String value = "0";
        FileInputStream fin= null;
        try {
            fin = new FileInputStream(digitalFile);
            DataInputStream din = new DataInputStream(fin);
            value = din.readLine();
        } catch (Exception ex) {
            Log.error("Problem with " + digitalFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + digitalFile + " : " + ex.getMessage());
            }
        }
        return value;
    }   
    /**
     * Writes the single character with no newline. The result is "0" in every case; failures only
     * reach the log.
     */
    public String writeValue(boolean v) {
        FileOutputStream fout= null;
        try {
            fout = new FileOutputStream(digitalFile);
            DataOutputStream dout = new DataOutputStream(fout);
            String vc = v?"1" : "0";
            dout.writeBytes(vc);
        } catch (Exception ex) {
            Log.error("Problem with " + digitalFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + digitalFile + " : " + ex.getMessage());
            }
        }
        return "0";
    }   
    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        // A missing command becomes "none", which no case matches.
        final String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                // the reading is sent asynchronously; the immediate reply is "pending"
                exService.execute(()->{
                try {
                    // The message carries command "read" and the value; a failed send is logged as
                    // a warning with the label.
                    final String v1 = readValue();
                    JsonObjectBuilder val = Json.createObjectBuilder();
                    val.add("command", command);
                    val.add("value", v1);
                    sendJson(val.build());
                } catch (Exception ex) {
                    Log.warn(_label+" "+ex.getLocalizedMessage());
                }
                });
                resp = "pending";
                break;
            case "write":
                // A missing value defaults to false, which writes "0".
                Boolean v = jo.getBoolean("value",false);
                writeValue(v);
                resp = "ok";
                break;
        }
        // Unknown commands reply "unknown command error".
        ret.add("response", resp);
        return ret.build();
    }

    @Override
    public void close(SCTPStream s) {
        tick.cancel();
        // shutdown lets already queued reads finish, but the executor takes no new ones.
        exService.shutdown();
        super.close(s);
    }
    
    /**
     * Same write as the instance method, to any path and without an endpoint; nothing is returned.
     */
    public static void writeValue(String fname, boolean v) {
        FileOutputStream fout= null;
        try {
            fout = new FileOutputStream(fname);
            DataOutputStream dout = new DataOutputStream(fout);
            String vc = v?"1" : "0";
            dout.writeBytes(vc);
        } catch (Exception ex) {
            Log.error("Problem with " + fname + " : " + ex.getMessage());
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + fname + " : " + ex.getMessage());
            }
        }
    }   
}
