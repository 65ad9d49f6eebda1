/*
 * Runs an optional pairing script, ./btpair.sh in the working directory, with the given arguments,
 * logs its output, and waits up to two minutes for it to finish. A missing, unreadable or
 * non-executable script is only logged, and any failure is caught and printed.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class BTPairing {

    public static void tryToPair(String[] btc) {
        Log.debug("BtPairingProcess");
        File btp = new File("./btpair.sh");
        if (btp.exists() && btp.canRead() && btp.canExecute()) {
            try {
                Log.debug("Building btpair process ");
                Runtime rt = Runtime.getRuntime();
                StringBuffer toexec = new StringBuffer("./btpair.sh");
                // Arguments are joined with single spaces and Runtime.exec splits the command on
                // whitespace, so an argument containing a space reaches the script as several.
                for (String a : btc) {
                    toexec.append(" ").append(a);
                }
                Process proc = rt.exec(toexec.toString());
                Log.debug("btpair execed ");
                InputStream err = proc.getErrorStream();
                // Both output streams are drained on their own threads so that the script cannot
                // stall on a full pipe buffer.
                mkGulp(err, "E");
                mkGulp(proc.getInputStream(), "O");
                boolean ok = proc.waitFor(2L, TimeUnit.MINUTES);
                Log.debug("Process wait return was : " + ok);
                // If waitFor timed out, the process is still running and exitValue throws; the
                // catch below logs that.
                int exitVal = proc.exitValue();
                Log.debug("Process exitValue: " + exitVal);
            } catch (Throwable ex) {
                Log.error(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        } else {
            Log.debug("No btpairing possible on this device.");
        }
    }

    /**
     * Each drain thread logs lines with its letter tag and ends when the stream reaches end of
     * file.
     */
    private static void mkGulp(InputStream st, String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            @Override
            public void run() {
                try (BufferedReader br
                     = new BufferedReader(new InputStreamReader(st))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Log.debug("gulp " + let + "->" + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.warn("gulp error" + e.getMessage());
                }
            }
        };
        consume.setName("btgulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }
}
