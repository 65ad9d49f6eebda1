package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Label "term": an interactive shell (no pty) whose stdin is the bytes received and whose output,
 * stderr merged, goes back as byte messages. The stream closes when the shell exits.
 */
public class TermEndpoint implements SCTPByteStreamListener {

    private final String label;
    private Process proc;

    public TermEndpoint(String label, SCTPStream s) {
        this.label = label;
        try {
            proc = new ProcessBuilder("/bin/sh", "-i").redirectErrorStream(true).start();
        } catch (IOException ex) {
            Log.error(label + " can't start shell " + ex.getMessage());
            return;
        }
        Thread reader = new Thread(() -> {
            try {
                InputStream in = proc.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] m = new byte[n];
                    System.arraycopy(buf, 0, m, 0, n);
                    s.send(m);
                }
                Log.debug(label + " shell exited " + proc.waitFor());
                s.close();
            } catch (Exception ex) {
                Log.error(label + " shell output failed " + ex.getMessage());
            }
        }, "term-" + label);
        reader.setPriority(Thread.MIN_PRIORITY);
        reader.start();
    }

    @Override
    public void onMessage(SCTPStream s, byte[] message) {
        try {
            OutputStream out = proc.getOutputStream();
            out.write(message);
            out.flush();
        } catch (Exception ex) {
            Log.error(label + " can't write to shell " + ex.getMessage());
        }
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        onMessage(s, message.getBytes());
    }

    @Override
    public void close(SCTPStream s) {
        Log.debug("close " + label);
        if (proc != null) {
            proc.destroy();
        }
    }
}
