/*
 * Logs like DummyScreen and also plays an MP3 clip through an external mpg123 process when
 * setStatus sees certain indicator values. Each play starts its own process plus two threads that
 * copy the process's stdout and stderr into the log until it exits. Nothing waits for a clip to
 * finish, so clips can overlap.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ADummyScreen extends DummyScreen {
    /**
     * Logs one line per readLine while the process is alive; any exception, including a closed
     * stream, ends the loop with a single error log.
     */
    private void readLoop(Process _proc, DataInputStream s, String tag) {
        try {
            Log.debug("starting loop for " + tag);
            while (_proc.isAlive()) {
                Log.debug("proc is alive  " + tag);
                String line = s.readLine();                
                Log.info(tag + " : " + line);
            }
        } catch (Exception x) {
            try {
                Log.error(tag + " : " + x);
            } catch (Exception ex) {
                Log.error("shell exception in " + tag + " " + ex);
            }
        }

    }
    private void aplay( String f) {
        try {
            Runtime r = Runtime.getRuntime();
            Log.debug("Got runtime " + r.toString());
            // exec(String) splits the command on whitespace, so a path containing spaces would
            // become several arguments.
            java.lang.Process _proc = r.exec("mpg123 "+ f);
            Log.debug("got proc " + _proc.toString());
            final DataInputStream _shin = new DataInputStream(_proc.getInputStream());
            final DataOutputStream _shout = new DataOutputStream(_proc.getOutputStream());
            final DataInputStream _sherror = new DataInputStream(_proc.getErrorStream());
            Runnable sendErr = new Runnable() {
                public void run() {
                    readLoop(_proc, _sherror, "audio stderr");
                }
            };
            Runnable sendOut = new Runnable() {
                public void run() {
                    readLoop(_proc, _shin,"audio stdout");
                }
            };
            // Both pipes are drained so the player cannot stall on a full output buffer.
            Thread _outSend = new Thread(sendOut, "shellout");
            _outSend.start();
            Thread _errSend = new Thread(sendErr, "shellerr");
            _errSend.start();
        } catch (java.io.IOException ex) {
            Log.debug("can't create shell" + ex.toString());
            ex.printStackTrace();
        } 
    }

    public void setStatus(String indicator, String value) {
        super.setStatus(indicator, value);
        if (indicator.equals("A") && value.endsWith("+")) {
            aplay("audio/en/11.mp3");
        }
        if (indicator.equals("S") && value.endsWith("M")) {
            aplay("audio/en/10.mp3");
        }
    }
    
}
