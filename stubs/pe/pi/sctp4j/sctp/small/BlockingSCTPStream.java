/*
 * Stand-in for the message layer's stream over a ThreadedAssociation (outside library, not served).
 * Sends block until every fragment is handed to the DTLS transport.
 */
package pe.pi.sctp4j.sctp.small;

import com.phono.srtplight.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPOutboundStreamOpenedListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class BlockingSCTPStream extends SCTPStream {

    private final ThreadedAssociation _ta;
    private volatile boolean _out;
    private boolean _acked;
    private boolean _openedCalled;
    private volatile boolean _ended;
    private ByteArrayOutputStream _part;
    private int _nextFrag;

    BlockingSCTPStream(ThreadedAssociation a, int id) {
        super(a, id);
        _ta = a;
    }

    @Override
    public void send(String message) throws Exception {
        send(ThreadedAssociation.TEXT, message.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void send(byte[] message) throws Exception {
        send(ThreadedAssociation.BIN, message);
    }

    private void send(int kind, byte[] m) throws IOException {
        if (_ended) {
            throw new IOException("stream " + getLabel() + " is closed");
        }
        _ta.sendFrame(kind, getNum(), m);
    }

    @Override
    public boolean OutboundIsOpen() {
        return _out;
    }

    @Override
    public void setSCTPStreamListener(SCTPStreamListener l) {
        super.setSCTPStreamListener(l);
        fireOpened();
    }

    /**
     * We sent the ack for a far open: data sent now reaches the far listener.
     */
    void outboundOpen() {
        _out = true;
    }

    /**
     * The far side acked our open.
     */
    void acked() {
        synchronized (this) {
            _acked = true;
        }
        _out = true;
        fireOpened();
    }

    private void fireOpened() {
        SCTPStreamListener l;
        synchronized (this) {
            l = getSCTPStreamListener();
            if (!_acked || _openedCalled || !(l instanceof SCTPOutboundStreamOpenedListener)) {
                return;
            }
            _openedCalled = true;
        }
        try {
            ((SCTPOutboundStreamOpenedListener) l).opened(this);
        } catch (Throwable x) {
            Log.error("opened() failed on stream " + getLabel() + " " + x);
        }
    }

    /**
     * One data frame; a whole message goes to the listener once its last fragment is in.
     */
    void onData(int kind, int flags, int frag, byte[] pay) {
        if (frag == 0) {
            _part = new ByteArrayOutputStream();
        } else if (frag != _nextFrag && _part != null) {
            Log.warn("fragment lost on stream " + getLabel() + ", message dropped");
            _part = null;
        }
        _nextFrag = (frag + 1) & 0xffff;
        if (_part == null) {
            return;
        }
        _part.write(pay, 0, pay.length);
        if ((flags & ThreadedAssociation.MORE) != 0) {
            return;
        }
        byte[] m = _part.toByteArray();
        _part = null;
        SCTPStreamListener l = getSCTPStreamListener();
        try {
            if (l == null) {
                Log.warn("no listener on stream " + getLabel() + ", message dropped");
            } else if (kind == ThreadedAssociation.TEXT) {
                l.onMessage(this, new String(m, StandardCharsets.UTF_8));
            } else if (l instanceof SCTPByteStreamListener) {
                ((SCTPByteStreamListener) l).onMessage(this, m);
            } else {
                Log.warn("listener on stream " + getLabel() + " takes no binary, message dropped");
            }
        } catch (Throwable x) {
            Log.error("listener failed on stream " + getLabel() + " " + x);
        }
    }

    /**
     * Closes this stream and tells the far side.
     */
    @Override
    public void close() {
        if (!_ended) {
            try {
                _ta.sendFrame(ThreadedAssociation.CLOSE, getNum(), new byte[0]);
            } catch (IOException x) {
                Log.debug("cant send close on stream " + getLabel() + " " + x.getMessage());
            }
        }
        ended();
    }

    /**
     * The stream is over (closed by either side or with the association): the listener gets close(s) once.
     */
    void ended() {
        synchronized (this) {
            if (_ended) {
                return;
            }
            _ended = true;
        }
        _out = false;
        _ta.forget(this);
        SCTPStreamListener l = getSCTPStreamListener();
        if (l != null) {
            try {
                l.close(this);
            } catch (Throwable x) {
                Log.error("close failed on stream " + getLabel() + " " + x);
            }
        }
    }
}
