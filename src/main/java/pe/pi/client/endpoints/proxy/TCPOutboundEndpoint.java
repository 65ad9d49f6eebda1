package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Opens a TCP connection to the host and port in the label, tcp/host/port, and relays bytes both
 * ways: each socket read goes out as one binary message, channel messages (strings as UTF-8) go to
 * the socket. A failed connect is logged and the channel's data is then dropped.
 */
public class TCPOutboundEndpoint implements SCTPByteStreamListener {

    private final String label;
    private final SCTPStream stream;
    private Socket sock;
    private OutputStream out;

    public TCPOutboundEndpoint(String label, SCTPStream s) {
        this.label = label;
        stream = s;
        // The label must be tcp/host/port. A missing or non-numeric part throws out of the
        // constructor instead of being logged, since only IOException is caught.
        String[] parts = label.split("/");
        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(parts[1], Integer.parseInt(parts[2])), 5000);
            out = sock.getOutputStream();
            InputStream in = sock.getInputStream();
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                int n;
                try {
                    // The loop ends at end of stream. Each read is copied out so the buffer can be
                    // reused for the next one.
                    while ((n = in.read(buf)) > 0) {
                        stream.send(Arrays.copyOf(buf, n));
                    }
                } catch (Exception x) {
                    Log.debug("tcp reader " + label + " stopped " + x.toString());
                }
                Log.debug("tcp reader " + label + " done");
            }, "tcp-" + label);
            reader.setPriority(Thread.MIN_PRIORITY);
            reader.start();
        } catch (IOException x) {
            Log.error("cant connect " + label + " " + x.toString());
        }
    }

    @Override
    public void onMessage(SCTPStream s, byte[] message) {
        // out is null when the connect failed, and then the data is dropped without a log.
        if (out == null) {
            return;
        }
        try {
            out.write(message);
            out.flush();
        } catch (IOException x) {
            Log.error("cant write to " + label + " " + x.toString());
        }
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        onMessage(s, message.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close(SCTPStream s) {
        Log.debug("close " + label);
        try {
            // Closing the socket also makes the reader thread's read fail, which ends that thread.
            sock.close();
        } catch (IOException x) {
        }
    }
}
