/*
 * Runs the external script ./gpiowatch.sh and relays each line it prints on standard output as a
 * message on the endpoint's stream, while its standard error is only logged. The constructor
 * starts a low-priority thread that execs the script. That thread then starts one thread to drain
 * standard error and one to read standard output, and blocks until the script exits. The volatile
 * proc and closed fields are shared by these threads and close(): closed tells the exec thread to
 * destroy a process that started after close, and clearing proc stops the output reader. Incoming
 * JSON is not interpreted.
 */
package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class GpioWatcherEndpoint extends JsonEndpoint {

    private FileInputStream fis;
    private Thread readerT;
    /**
     * Written by the exec thread and by close(), and read by the reader loop as its run condition,
     * so it is volatile.
     */
    volatile Process proc;
    private volatile boolean closed;
    private String label;
    private SmallScreen lcd;

    @Override
    public void close(SCTPStream s) {
        Log.debug("close " + label);
        closed = true;
        if (proc != null && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }
        if (readerT != null && readerT.isAlive()) {
            readerT = null;
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e) {
        }
    }

    private void watch(InputStream in) {
        final BufferedReader pin = new BufferedReader(new InputStreamReader(in));
        // The loop sends every line up to the end of the script's output, and ends at the next
        // check after close() has destroyed the process and cleared proc.
        readerT = new Thread(() -> {
            Log.debug("watcher reader thread starting ");
            try {
                String l;
                while ((proc != null) && ((l = pin.readLine()) != null)) {
                    _stream.send(l);
                }
            } catch (Exception ex) {
                Log.debug("Problem " + ex.getMessage());
            }
            Log.debug("watcher reader thread stopping ");
        }, "gpioWatcher-" + label);

        readerT.setPriority(Thread.MIN_PRIORITY);
        readerT.start();
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        JsonObjectBuilder ret = Json.createObjectBuilder().add("response", "ok");
        return ret.build();
    }

    public GpioWatcherEndpoint(SCTPStream s, String label, SmallScreen lcd) {
        super(s);
        this.label = label;
        this.lcd = lcd;
        // The script starts on its own thread, so the constructor does not wait for it. proc stays
        // null until exec returns, so a close() before then leaves it to this thread to destroy.
        Thread excer = new Thread("gpiowatcher-" + label) {
            @Override
            public void run() {
                try {
                    Runtime rt = Runtime.getRuntime();
                    // The relative path is resolved against the JVM's working directory, so the
                    // script must sit in the directory the program was started from.
                    proc = rt.exec("./gpiowatch.sh");
                    if (closed) {
                        proc.destroy();
                    }
                    Log.debug("gpio watcher execed ");

                    // Standard error is drained on its own thread, because a child whose error
                    // pipe fills up can block before it writes more output.
                    mkGulp(proc.getErrorStream(), "E");

                    watch(proc.getInputStream());
                    int exitVal;

                    // Blocks this thread until the script ends; destroying the process from
                    // close() also ends the wait.
                    exitVal = proc.waitFor();

                    Log.debug("Process exitValue: " + exitVal);
                } catch (Throwable ex) {
                    Log.error(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
            }
        };
        excer.setPriority(Thread.MIN_PRIORITY);
        excer.start();
        Log.debug("gpiowatcher reader exec done ");

    }

    /**
     * Reads st line by line until it ends, logging each line tagged with let, so "E" gives entries
     * such as "gulp E->text"; a read failure is logged and ends the thread.
     */
    private void mkGulp(InputStream st, String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            @Override
            public void run() {
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(st))) {
                    while ((line = br.readLine()) != null) {
                        Log.debug("gulp " + let + "->" + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.warn("gulp error" + e.getMessage());
                }
            }
        };
        consume.setName("gulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }
}
