package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;

/**
 * The DTLS datagram transport over the selected ICE pair: inbound DTLS datagrams are queued by
 * enqueue (on the ICE thread), outbound ones go straight to the ICE transport. It is also the raw
 * send path for SRTP.
 */
public class CandidateTransport implements DatagramTransport {

    private final RTCIceTransport transport;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(1000);
    private volatile boolean closed;

    CandidateTransport(RTCIceTransport t, SliceConnect s) {
        transport = t;
    }

    /**
     * Never blocks; when the queue is full the oldest datagram is dropped.
     */
    void enqueue(byte[] dtls) {
        while (!queue.offer(dtls)) {
            queue.poll();
            Log.warn("DTLS queue full - dropped oldest");
        }
    }

    @Override
    public int getReceiveLimit() throws IOException {
        return 1500;
    }

    @Override
    public int getSendLimit() throws IOException {
        return 1200;
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        byte[] d;
        try {
            d = queue.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new IOException("interrupted");
        }
        if (closed) {
            throw new IOException("transport closed");
        }
        if (d == null) {
            return -1;
        }
        int n = Math.min(len, d.length);
        System.arraycopy(d, 0, buf, off, n);
        return n;
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("transport closed");
        }
        transport.sendDtls(buf, off, len);
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    public RTCIceTransport getTransport() {
        return transport;
    }
}
