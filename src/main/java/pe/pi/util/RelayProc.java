package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs ./name lport from the working directory; the program sends RTP to 127.0.0.1:lport and
 * takes commands on its stdin, which subclasses write to as os.
 */
public class RelayProc {

    protected OutputStream os;
    private Process proc;

    public RelayProc(int lport, String name) {
        try {
            proc = Runtime.getRuntime().exec(new String[]{"./" + name, "" + lport});
            mkGulp(proc.getErrorStream(), "E");
            mkGulp(proc.getInputStream(), "O");
            os = proc.getOutputStream();
        } catch (IOException ex) {
            Log.error("cant start relay program " + name + " " + ex.getMessage());
        }
    }

    private void mkGulp(final InputStream st, final String let) {
        Thread consume = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(st))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Log.debug("gulp " + let + "->" + line);
                }
            } catch (IOException e) {
                Log.warn("gulp error" + e.getMessage());
            }
        }, "gulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }

    public synchronized void close() {
        if (proc != null) {
            proc.destroy();
            proc = null;
        }
        os = null;
    }
}
