/*
 * Exposes one Linux sysfs GPIO line as a JSON endpoint that reads and writes its value file. The
 * constructor looks for a directory under /sys/class/gpio/ whose name equals the label and keeps
 * that directory's value file in digitalFile. readValue and writeValue then open, use and close
 * that file on each call. onJsonMessage maps a "read" or "write" command to those methods and
 * echoes the command name in its reply. When no matching file is found, digitalFile stays null and
 * each read or write logs an error instead.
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

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class LedEndPoint extends JsonEndpoint {

    File digitalFile = null;
    Timer tick;
    SCTPStream _stream;
    private String _label;
    private SmallScreen _lcd;

    public LedEndPoint(SCTPStream s) {
        // The stream's label names the GPIO directory, e.g. a stream labelled "gpio60" uses
        // /sys/class/gpio/gpio60/value.
        this(s, s.getLabel());
        this._stream = s;
    }

    public LedEndPoint(SCTPStream s, String label, SmallScreen lcd) {
        this(s, label);
        this._lcd = lcd;
    }

    public LedEndPoint(SCTPStream s, String label) {
        super(s);
        _label = label;
        tick = new Timer(true);
        File rdir = new File("/sys/class/gpio/");
        FileFilter fnf = new FileFilter() {
            public boolean accept(File f) {
                // Only an exact name match is accepted, so the label "gpio6" does not pick the
                // directory gpio60.
                boolean ret = f.getName().equals(_label);
                Log.debug("gpio is ? " + f.getName() + " " + ret);
                return ret;
            }
        };

        File[] files = rdir.listFiles(fnf);

        FileFilter lff = new FileFilter() {
            public boolean accept(File f) {
                boolean ret = f.getName().equals("value");
                Log.debug(_label + " ? " + f.getName() + " " + ret);
                return ret;
            }
        };
        // listFiles yields null when the directory cannot be listed, which leaves digitalFile
        // null.
        if (files != null && files.length > 0) {
            File[] as = files[0].listFiles(lff);
            if (as.length > 0) {
                digitalFile = as[0];
            }
        }
        Log.debug("Led endpoint using " + digitalFile);

    }

    /**
     * Returns the first line of the value file without its line end, or "0" when the file cannot
     * be opened or read.
     */
    public String readValue() {
        String value = "0";
        FileInputStream fin = null;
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
     * FileOutputStream replaces the file's content with the single byte "1" or "0"; failures are
     * logged, and the result is "0" in every case.
     */
    public String writeValue(boolean v) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(digitalFile);
            DataOutputStream dout = new DataOutputStream(fout);
            String vc = v ? "1" : "0";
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
        // A message without "command" falls to the default branch and gets the reply "unknown
        // command error".
        String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                ret.add("value", readValue());
                resp = command;
                break;
            case "write":
                // A missing "value" writes false, that is "0".
                Boolean v = jo.getBoolean("value", false);
                writeValue(v);
                resp = command;
                break;
            default:
        }
        ret.add("response", resp);
        return ret.build();
    }

    @Override
    public void close(SCTPStream s) {
        tick.cancel();
        super.close(s);
    }

    /**
     * Toggles gpio60 once a second for 100 rounds: odd i writes "1" and even i writes "0", so the
     * line starts low and ends high at i = 99, logging the value read back each time.
     */
    public static void main(String[] args) {
        Log.setLevel(5);
        LedEndPoint vep = new LedEndPoint(null, "gpio60");
        for (int i = 0; i < 100; i++) {
            boolean v = ((i % 2) == 1);
            vep.writeValue(v);
            Log.debug("Value = " + vep.readValue());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Same single-byte write as the instance method, but to any path given by fname, so no
     * endpoint or directory lookup is needed.
     */
    public static void writeValue(String fname, boolean v) {

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fname);
            DataOutputStream dout = new DataOutputStream(fout);
            String vc = v ? "1" : "0";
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
