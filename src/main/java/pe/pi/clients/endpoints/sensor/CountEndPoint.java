/*
 * Serves a network interface's transmitted-packet counter from Linux sysfs to a JSON peer on an
 * SCTP stream. The constructor scans /sys/class/net for an interface exposing
 * statistics/tx_packets and keeps that file, and readCount reads its first line. A "read" command
 * answers with the value inline, "start" pushes a reading every five seconds from a daemon Timer,
 * and "stop" or close cancels it. When a screen is given, every reading is also shown on it.
 */
package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class CountEndPoint extends JsonEndpoint {
    /**
     * Counter file chosen by the constructor's scan; null until an interface matches.
     */
    File integerFile = null;
    /**
     * Daemon timer for pushed readings; it is replaced on every start because a cancelled Timer
     * cannot schedule again.
     */
    Timer tick;
    SCTPStream _stream;
    private String _label;
    private SmallScreen _lcd;

    /**
     * Uses the stream's own label, so s must not be null here.
     */
    public CountEndPoint(SCTPStream s) {
        this(s, s.getLabel());
        _stream = s;
    }

    /**
     * The screen is attached after the delegated constructor has already picked the counter file.
     */
    public CountEndPoint(SCTPStream s,String label, SmallScreen lcd) {
        this(s, label);
        _lcd = lcd;
    }
    public CountEndPoint(SCTPStream s,String label) {
        super(s);
        _label = label;
        tick = new Timer(true);
        File rdir = new File("/sys/class/net/");
        // the filter records the first interface exposing a tx_packets counter
        FileFilter fnf = new FileFilter() {
            @Override
            public boolean accept(File f) {
                String pktpath = f.getAbsolutePath() + "/statistics/tx_packets";
                File maybe = new File(pktpath);
                boolean ret = maybe.exists();
                // listFiles visits entries in no guaranteed order, so "first" means first visited;
                // later matches still return true but are not kept.
                if (ret && integerFile == null) {
                    integerFile = maybe;
                }
                Log.debug("interface device. ? " + f.getName() + " " + ret);
                return ret;
            }
        };
        // The returned array is not needed; the filter's side effect sets integerFile.
        rdir.listFiles(fnf);
        Log.debug("Volt endpoint using " + integerFile.getAbsolutePath());
    }
    /**
     * Returns "0" when opening or reading fails, and null when the file is empty, since readLine
     * gives null at end of stream.
     */
    public String readCount() {
        String count = "0";
        FileInputStream fin= null;
        try {
            fin = new FileInputStream(integerFile);
            DataInputStream din = new DataInputStream(fin);
            count = din.readLine();
            if (_lcd != null) {
                _lcd.showMessage(count+" tx_packets");
            }
        } catch (Exception ex) {
            Log.error("Problem with " + integerFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + integerFile + " : " + ex.getMessage());
            }
        }
        return count;
    }   
    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        // A missing command becomes "none", which no case matches.
        final String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                ret.add("value", readCount());
                resp = command;
                break;
            case "start":
                // Cancelling an already cancelled Timer has no effect, so start works after stop.
                tick.cancel();
                tick = new Timer(true);
                TimerTask t = mkTask();
                // A running task is replaced: the first run comes after 1 ms, then one every 5000 ms.
                tick.schedule(t, 1, 5000);
                resp = command;
                break;
            case "stop":
                tick.cancel();
                resp = command;
                break;
        }
        // Every reply carries response: the command name or "unknown command error".
        ret.add("response", resp);
        return ret.build();
    }

    @Override
    public void close(SCTPStream s) {
        tick.cancel();
        super.close(s);
    }

    // sends one reading each time the timer runs it
    private TimerTask mkTask() {
        // Pushed messages hold only value, with no response field. Errors are caught so a failed
        // send does not end the timer thread, and the next tick tries again.
        return new TimerTask() {
            @Override
            public void run() {
                JsonObjectBuilder ret = Json.createObjectBuilder();
                try {
                    ret.add("value", readCount());
                    sendJson(ret.build());
                } catch (Exception ex) {
                    Log.error("Json error" + ex.getMessage());
                }
            }
        };
    }
    /**
     * Prints the counter once a second forever, with no stream attached.
     */
    public static void main(String[] args) {
        Log.setLevel(5);
        CountEndPoint vep = new CountEndPoint(null,"tx_packets");
        while(true) {
            Log.debug("Sent Packets = "+vep.readCount());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // nothing much
            }
        }
    }
}
