/*
 * Stand-in for the srtplight RTP session (outside library, not served): plain RTP over a
 * DatagramSocket, with the extended index of RFC 3711 section 3.3.1 kept per SSRC. Fields
 * carry a leading '_' so that project subclasses still see their own type, csrc, ... names.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RTPProtocolImpl {

    protected final DatagramSocket _ds;
    protected final InetSocketAddress _far;
    protected final int _ptype;
    protected Thread _listen;
    protected long _ssrc;
    protected char _seqno;
    protected int _tagLen = 0;
    protected volatile boolean _stop, _done;
    protected RTPDataSink _sink;
    protected long _index;
    protected final Map<Integer, long[]> _inbound = new HashMap<>();
    protected final long[] _outbound = {-1, 0, -1, 0};

    public RTPProtocolImpl(int id, DatagramSocket ds, InetSocketAddress far, int type) {
        _ds = ds;
        _far = far;
        _ptype = type;
        SecureRandom r = new SecureRandom();
        _ssrc = r.nextInt() & 0xffffffffL;
        _seqno = (char) r.nextInt();
        if (ds != null) {
            _listen = new Thread(this::recvLoop, "RTP-" + id);
            _listen.setDaemon(true);
        }
    }

    public void startrecv() {
        if (_listen != null && _listen.getState() == Thread.State.NEW) {
            _listen.start();
        }
    }

    private void recvLoop() {
        byte[] buf = new byte[2048];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        while (!_stop) {
            dp.setData(buf);
            dp.setLength(buf.length);
            try {
                _ds.receive(dp);
                parsePacket(dp);
            } catch (IOException x) {
                if (_stop || _ds.isClosed()) {
                    break;
                }
                Log.debug("RTP receive problem " + x.getMessage());
            }
        }
        _done = true;
    }

    /**
     * Index of seq against state {s_l, roc, highest index, replay window} as in RFC 3711
     * Appendix A; with update the state takes it in, without it the state is left alone.
     */
    protected static long index(long[] st, char seq, boolean update) {
        if (st[0] < 0) {
            st[0] = seq;
        }
        long v = st[1];
        if (st[0] < 32768) {
            if (seq - st[0] > 32768 && v > 0) {
                v--;
            }
        } else if (st[0] - 32768 > seq) {
            v++;
        }
        if (update && (v > st[1] || (v == st[1] && seq > st[0]))) {
            st[0] = seq;
            st[1] = v;
        }
        return (v << 16) | seq;
    }

    /**
     * True when idx was seen already or is more than 64 behind the highest; otherwise records it.
     */
    protected static boolean replayed(long[] st, long idx) {
        long d = st[2] - idx;
        if (st[2] >= 0 && (d >= 64 || (d >= 0 && (st[3] & (1L << d)) != 0))) {
            return true;
        }
        if (d < 0) {
            st[3] = (-d >= 64) ? 1 : (st[3] << -d) | 1;
            st[2] = idx;
        } else {
            st[3] |= 1L << d;
        }
        return false;
    }

    protected void parsePacket(DatagramPacket dp) throws IOException {
        byte[] d = dp.getData();
        int off = dp.getOffset();
        int len = dp.getLength() - _tagLen;
        if (len < 12 || (d[off] & 0xc0) != 0x80) {
            throw new IOException("not an RTP packet");
        }
        int pt = d[off + 1] & 0x7f;
        if (pt != _ptype) {
            Log.verb("dropping packet with type " + pt);
            return;
        }
        int hlen = 12 + 4 * (d[off] & 0x0f);
        if ((d[off] & 0x10) != 0) {
            hlen += 4 + ((hlen + 4 > len) ? 0 : 4 * (((d[off + hlen + 2] & 0xff) << 8) | (d[off + hlen + 3] & 0xff)));
        }
        if (hlen > len) {
            throw new IOException("short RTP packet");
        }
        char seq = (char) (((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff));
        long stamp = getInt(d, off + 4) & 0xffffffffL;
        int ssrc = getInt(d, off + 8);
        long[] st = _inbound.computeIfAbsent(ssrc, k -> new long[]{-1, 0, -1, 0});
        long[] trial = st.clone();
        long idx = index(trial, seq, true);
        if (replayed(trial, idx)) {
            Log.verb("dropping replayed packet " + idx);
            return;
        }
        byte[] payload = Arrays.copyOfRange(d, off + hlen, off + len);
        unprotect(d, off, len, payload, ssrc, idx);
        System.arraycopy(trial, 0, st, 0, st.length);
        if ((d[off] & 0x20) != 0 && payload.length > 0) {
            payload = Arrays.copyOf(payload, Math.max(0, payload.length - (payload[payload.length - 1] & 0xff)));
        }
        _index = idx;
        deliverPayload(payload, stamp, ssrc, seq, (d[off + 1] & 0x80) != 0 ? 1 : 0);
    }

    /**
     * Checks and decrypts a received packet: len is its length without the tag, payload a copy of
     * its payload. Plain RTP has nothing to do.
     */
    protected void unprotect(byte[] d, int off, int len, byte[] payload, int ssrc, long idx) throws IOException {
    }

    protected static int getInt(byte[] d, int o) {
        return ((d[o] & 0xff) << 24) | ((d[o + 1] & 0xff) << 16) | ((d[o + 2] & 0xff) << 8) | (d[o + 3] & 0xff);
    }

    protected static void putInt(byte[] d, int o, long v) {
        for (int i = 0; i < 4; i++) {
            d[o + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno, int mark) {
        deliverPayload(payload, stamp, ssrc, seqno);
    }

    protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno) {
        RTPDataSink s = _sink;
        if (s != null) {
            s.dataPacketReceived(payload, stamp, getIndex());
        }
    }

    public long getIndex() {
        return _index;
    }

    public void setRTPDataSink(RTPDataSink sink) {
        _sink = sink;
    }

    public void sendPacket(byte[] data, long stamp, int ptype) throws IOException {
        sendPacket(data, stamp, ptype, false);
    }

    public synchronized void sendPacket(byte[] data, long stamp, int ptype, boolean mark) throws IOException {
        sendPacket(data, stamp, _seqno++, ptype, mark);
    }

    public synchronized void sendPacket(byte[] data, long stamp, char seqno, int ptype, boolean mark) throws IOException {
        index(_outbound, seqno, true);
        sendToNetwork(mkPacket(data, stamp, seqno, ptype, mark));
    }

    /**
     * A fresh array holding the RTP header, the payload and room for _tagLen tag bytes.
     */
    protected byte[] mkPacket(byte[] data, long stamp, char seqno, int ptype, boolean mark) {
        byte[] p = new byte[12 + data.length + _tagLen];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((mark ? 0x80 : 0) | (ptype & 0x7f));
        p[2] = (byte) (seqno >> 8);
        p[3] = (byte) seqno;
        putInt(p, 4, stamp);
        putInt(p, 8, _ssrc);
        System.arraycopy(data, 0, p, 12, data.length);
        return p;
    }

    protected void sendToNetwork(byte[] packet) throws IOException {
        if (_ds == null) {
            throw new IOException("no socket");
        }
        DatagramPacket dp = new DatagramPacket(packet, packet.length);
        if (_far != null) {
            dp.setSocketAddress(_far);
        }
        try {
            _ds.send(dp);
        } catch (IllegalArgumentException x) {
            throw new IOException(x.getMessage());
        }
    }

    public void setSSRC(long ssrc) {
        _ssrc = ssrc & 0xffffffffL;
    }

    /**
     * Payloads are always handed over as fresh arrays, which suits either setting.
     */
    public void setRealloc(boolean realloc) {
    }

    public int getSeqno() {
        return (int) _outbound[0];
    }

    public void terminate() {
        if (_stop) {
            return;
        }
        _stop = true;
        if (_ds != null) {
            _ds.close();
        }
    }

    public boolean finished() {
        return _stop || _done;
    }
}
