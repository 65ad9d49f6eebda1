/*
 * Stand-in for the message layer's association (outside library, not served). It is not SCTP but a
 * plain message framing over a DTLS DatagramTransport, one frame per datagram:
 * kind(1) flags(1) stream id(2) fragment index(2) payload.
 * Messages are cut to the transport's send limit and put together again in order; nothing is
 * retransmitted. Stream ids are even on the DTLS client, odd on the server.
 */
package pe.pi.sctp4j.sctp.small;

import com.phono.srtplight.Log;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.tls.DatagramTransport;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;

public class ThreadedAssociation extends Association implements Runnable {

    static final int OPEN = 1, ACK = 2, TEXT = 3, BIN = 4, CLOSE = 5, BYE = 6;
    static final int MORE = 1;
    private static final int HEAD = 6;

    private final DatagramTransport _t;
    private final AssociationListener _al;
    private final String _peerId;
    private final Map<Integer, BlockingSCTPStream> _streams = new ConcurrentHashMap<>();
    private int _nextId;
    private volatile boolean _open;
    private volatile boolean _closed;

    public ThreadedAssociation(DatagramTransport t, AssociationListener l, boolean client, String peerId) {
        _t = t;
        _al = l;
        _peerId = peerId;
        _nextId = client ? 0 : 1;
    }

    public void start() {
        Thread r = new Thread(this, "association-" + _peerId);
        r.setDaemon(true);
        r.start();
    }

    public boolean isOpen() {
        return _open && !_closed;
    }

    @Override
    public String getPeerId() {
        return _peerId;
    }

    @Override
    public SCTPStream mkStream(String label) throws Exception {
        BlockingSCTPStream s;
        synchronized (this) {
            s = new BlockingSCTPStream(this, _nextId);
            _nextId += 2;
        }
        s.setLabel(label);
        _streams.put(s.getNum(), s);
        sendFrame(OPEN, s.getNum(), label.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    @Override
    public void run() {
        try {
            _al.onAssociated(this);
            _open = true;
        } catch (Throwable x) {
            Log.error("association refused: " + x);
            _closed = true;
            end();
            return;
        }
        try {
            byte[] buf = new byte[_t.getReceiveLimit()];
            while (!_closed) {
                try {
                    int n = _t.receive(buf, 0, buf.length, 1000);
                    if (n >= HEAD) {
                        onFrame(ByteBuffer.wrap(buf, 0, n));
                    }
                } catch (SocketTimeoutException x) {
                }
            }
        } catch (IOException x) {
            Log.debug("association receive ended: " + x.getMessage());
        }
        close();
    }

    private void onFrame(ByteBuffer bb) throws IOException {
        int kind = bb.get();
        int flags = bb.get();
        int sid = bb.getShort() & 0xffff;
        int frag = bb.getShort() & 0xffff;
        byte[] pay = new byte[bb.remaining()];
        bb.get(pay);
        BlockingSCTPStream s = _streams.get(sid);
        switch (kind) {
            case OPEN:
                s = new BlockingSCTPStream(this, sid);
                s.setLabel(new String(pay, StandardCharsets.UTF_8));
                _streams.put(sid, s);
                sendFrame(ACK, sid, new byte[0]);
                s.outboundOpen();
                try {
                    _al.onDCEPStream(s, s.getLabel(), 0);
                } catch (Throwable x) {
                    Log.error("stream " + s.getLabel() + " refused: " + x);
                    s.close();
                }
                break;
            case ACK:
                if (s != null) {
                    s.acked();
                }
                break;
            case CLOSE:
                if (s != null) {
                    s.ended();
                }
                break;
            case BYE:
                close();
                break;
            default:
                if (s == null) {
                    s = new BlockingSCTPStream(this, sid);
                    _streams.put(sid, s);
                    try {
                        _al.onRawStream(s);
                    } catch (Throwable x) {
                        Log.error("onRawStream failed " + x);
                    }
                }
                s.onData(kind, flags, frag, pay);
        }
    }

    /**
     * Sends one message as frames no larger than the transport's send limit.
     */
    synchronized void sendFrame(int kind, int sid, byte[] pay) throws IOException {
        int max = _t.getSendLimit() - HEAD;
        int off = 0;
        int frag = 0;
        do {
            int len = Math.min(max, pay.length - off);
            byte[] f = new byte[HEAD + len];
            ByteBuffer.wrap(f).put((byte) kind).put((byte) (off + len < pay.length ? MORE : 0))
                    .putShort((short) sid).putShort((short) frag++).put(pay, off, len);
            _t.send(f, 0, f.length);
            off += len;
        } while (off < pay.length);
    }

    void forget(BlockingSCTPStream s) {
        _streams.remove(s.getNum(), s);
    }

    /**
     * Ends the association: every stream listener gets close(s), then the listener onDisAssociated.
     */
    public void close() {
        synchronized (this) {
            if (_closed) {
                return;
            }
            _closed = true;
        }
        for (BlockingSCTPStream s : new ArrayList<>(_streams.values())) {
            s.ended();
        }
        if (_open) {
            try {
                _al.onDisAssociated(this);
            } catch (Throwable x) {
                Log.error("onDisAssociated failed " + x);
            }
        }
        end();
    }

    /**
     * Tells the far side the association is over, then closes the transport.
     */
    private void end() {
        try {
            sendFrame(BYE, 0, new byte[0]);
        } catch (IOException x) {
            Log.debug("cant send bye " + x.getMessage());
        }
        try {
            _t.close();
        } catch (IOException x) {
            Log.debug("cant close transport " + x.getMessage());
        }
    }
}
