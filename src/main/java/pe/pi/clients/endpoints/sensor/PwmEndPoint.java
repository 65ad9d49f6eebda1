/*
 * Exposes one Linux sysfs PWM channel as a JSON endpoint that reads and writes its duty_cycle
 * file. The constructor picks one of four pwmchip directories by index, finds the child directory
 * named by the label, and keeps its duty_cycle file in pwmFile. readValue and writeValue open and
 * close that file on each call. A "write" command passes its string value through unchanged, so
 * the caller supplies the number in the form the file expects. If no file is found, pwmFile stays
 * null and each access logs an error.
 */
package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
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
import pe.pi.sctp4j.sctp.SCTPStream;

public class PwmEndPoint extends JsonEndpoint {

    /**
     * Indexed by the dir argument of the three-argument constructor; the shorter constructors use
     * index 0.
     */
    static String[] dirs = new String[]{
        "/sys/class/pwm/pwmchip0/",
        "/sys/class/pwm/pwmchip1/",
        "/sys/class/pwm/pwmchip2/",
        "/sys/class/pwm/pwmchip3/"
    };

    File pwmFile = null;
    Timer tick;
    SCTPStream _stream;
    private String _label;

    public PwmEndPoint(SCTPStream s) {
        this(s, s.getLabel());
        this._stream = s;
    }

    public PwmEndPoint(SCTPStream s, String label) {
        this(s, label, 0);
    }

    public PwmEndPoint(SCTPStream s, String label, int dir) {
        super(s);
        _label = label;
        tick = new Timer(true);

        // dir must be below 4, the length of dirs; for example, dir 4 is refused here before any
        // file lookup.
        if (dir >= dirs.length) {
            throw new IllegalArgumentException("dir out of range");
        }
        File rdir = new File(dirs[dir]);

        FileFilter fnf = new FileFilter() {
            public boolean accept(File f) {
                // Only a directory whose name equals the label exactly is accepted, e.g. "pwm1".
                boolean ret = f.getName().equals(_label);
                Log.debug("gpio is ? " + f.getName() + " " + ret);
                return ret;
            }
        };

        File[] files = rdir.listFiles(fnf);

        FileFilter lff = new FileFilter() {
            public boolean accept(File f) {
                boolean ret = f.getName().equals("duty_cycle");
                Log.debug(_label + " ? " + f.getName() + " " + ret);
                return ret;
            }
        };
        if (files != null && files.length > 0) {
            File[] as = files[0].listFiles(lff);
            if (as.length > 0) {
                pwmFile = as[0];
            }
        }
        Log.debug("Pwm endpoint using " + pwmFile);

    }

    /**
     * Returns the duty_cycle file's first line, or "0" after a logged failure.
     */
    public String readValue() {
        String value = "0";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(pwmFile);
            DataInputStream din = new DataInputStream(fin);
            value = din.readLine();
        } catch (Exception ex) {
            Log.error("Problem with " + pwmFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + pwmFile + " : " + ex.getMessage());
            }
        }

        return value;
    }

    /**
     * Writes v's bytes in the platform's default charset, replacing the file's content; v is not
     * checked, so any text reaches the file.
     */
    public void writeValue(String v) {

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(pwmFile);
            byte[] b = v.getBytes();
            Log.debug("setting value of " + v);
            fout.write(b);
        } catch (Exception ex) {
            Log.error("Problem with " + pwmFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + pwmFile + " : " + ex.getMessage());
            }
        }

    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                ret.add("value", readValue());
                resp = command;
                break;
            case "write":
                // Defaults to "0" when "value" is absent; unlike "read", a write replies "ok"
                // rather than the command name.
                String v = jo.getString("value", "0");
                writeValue(v);
                resp = "ok";
                break;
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
     * Sweeps pwm1 on chip 0 through 628 steps 100 ms apart: d runs from 0 to 6.27, about one turn
     * of the cosine, and val = |cos(d)| × 1,000,000, e.g. i = 0 gives 1000000 and i = 157 gives
     * 796.
     */
    public static void main(String[] args) {
        Log.setLevel(5);
        PwmEndPoint vep = new PwmEndPoint(null, "pwm1");
        int max = 628;
        for (int i = 0; i < max; i++) {
            double d = i / 100.0;
            double cos = Math.cos(d);
            int val = (int) Math.abs((cos * 1000000));
            Log.debug("write duty_cycle " + val);
            vep.writeValue("" + val);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
    }

}
