/*
 * Exposes one analog input as a JSON endpoint that reads the input's sysfs file on request or
 * every 30 seconds. The constructor walks /sys/devices and takes the first entry starting with
 * "ocp.". Inside it, it takes the first entry starting with "helper.", and inside that the entry
 * named by the label, which it stores in analogFile. readVoltage reads that file's first line and,
 * when a SmallScreen is given, also shows it with a "mV" suffix. The "start" and "stop" commands
 * create or cancel a Timer whose task pushes each reading with sendJson.
 */
package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class VoltEndPoint extends JsonEndpoint {

    File analogFile = null;
    Timer tick;
    SCTPStream _stream;
    private String _label;
    private SmallScreen _lcd;

    public VoltEndPoint(SCTPStream s) throws IOException {
        this(s, s.getLabel());
        this._stream = s;
    }

    public VoltEndPoint(SCTPStream s, String label, SmallScreen lcd) throws IOException {
        this(s, label);
        this._lcd = lcd;
    }

    public VoltEndPoint(SCTPStream s, String label) throws IOException {
        super(s);
        _label = label;
        tick = new Timer(true);
        Path path = FileSystems.getDefault().getPath("/sys/", "devices");
        Path ocp;
        try (Stream<Path> list = Files.list(path)) {
            // findFirst().get() throws NoSuchElementException when no entry matches, so a missing
            // directory or label makes the constructor fail rather than leave analogFile null.
            ocp = list.filter(f -> f.getFileName().toString().startsWith("ocp.")).findFirst().get();
        }
        Log.verb(ocp.toString());
        Path helper;
        try (Stream<Path> list = Files.list(ocp)) {
            helper = list.filter(f -> f.getFileName().toString().startsWith("helper.")).findFirst().get();
        }
        Log.verb(helper.toString());
        Path afile;
        try (Stream<Path> list = Files.list(helper)) {
            // Path.endsWith compares whole name elements, so label "AIN1" matches .../AIN1 but not
            // .../XAIN1.
            afile = list.filter(f -> f.endsWith(label)).findFirst().get();
        }
        Log.verb(afile.toString());
        analogFile = afile.toFile();
        Log.debug("Volt endpoint using " + analogFile.getAbsolutePath());

    }

    /**
     * Returns the file's first line, or "0" after a logged failure; when a screen is set, it is
     * cleared and rewritten on each read, including those made by the timer task.
     */
    public String readVoltage() {
        String volt = "0";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(analogFile);
            DataInputStream din = new DataInputStream(fin);
            volt = din.readLine();
            if (_lcd != null) {
                _lcd.clearScreen();
                _lcd.showMessage(volt + "mV");
            }
        } catch (Exception ex) {
            Log.error("Problem with " + analogFile + " : " + ex.getMessage());
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex) {
                Log.error("Problem with " + analogFile + " : " + ex.getMessage());
            }
        }

        return volt;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                ret.add("value", readVoltage());
                resp = command;
                break;
            case "start":
                // A running task is replaced: the first run comes after 1 ms, then one every 30,000 ms.
                tick.cancel();
                // A cancelled Timer rejects new tasks, so "start" always builds a fresh daemon
                // timer, which also lets "start" work again after "stop".
                tick = new Timer(true);
                TimerTask t = mkTask();
                tick.schedule(t, 1, 30000);
                resp = command;
                break;
            case "stop":
                // The timer stays unusable until a later "start" replaces it; close() cancels it
                // the same way.
                tick.cancel();
                resp = command;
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

    private TimerTask mkTask() {
        return new TimerTask() {
            @Override
            public void run() {
                JsonObjectBuilder ret = Json.createObjectBuilder();
                try {
                    ret.add("value", readVoltage());
                    sendJson(ret.build());
                } catch (Exception ex) {
                    Log.error("Json error" + ex.getMessage());
                }
            }
        };
    }

    /**
     * Logs the AIN1 reading once a second with no end; a failed lookup in the constructor is
     * logged and ends main.
     */
    public static void main(String[] args) {
        Log.setLevel(5);
        Log.debug("Voltage");
        try {
            VoltEndPoint vep = new VoltEndPoint(null, "AIN1");
            while (true) {
                Log.debug("Voltage = " + vep.readVoltage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
            }
        } catch (Exception x) {
            Log.error(x.getMessage());
        }
    }
}
