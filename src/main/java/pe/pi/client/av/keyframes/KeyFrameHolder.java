package pe.pi.client.av.keyframes;

import com.phono.srtplight.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.endpoints.rtmedia.util.GeometryChangedListener;

/**
 * Keeps a copy of the newest complete key frame of a video stream, and of every packet since it
 * started, so new subscribers and NACKs can be served; the codec subclasses find key frames and
 * read the picture size (and profile) from them.
 */
public abstract class KeyFrameHolder {

    public static boolean LOGKEYFRAMES = true;
    /**
     * recent never holds more than MAXPKTS packets; the oldest is dropped first.
     */
    static final int MAXPKTS = 2000;
    static final long INFLIGHTMS = 2000;

    private final int ptype;
    private List<Pkt> key = new ArrayList<>();
    private List<Pkt> pending;
    private final ArrayDeque<Pkt> recent = new ArrayDeque<>();
    private long keyframeSeqNo = 0;
    private long inFlightSince = 0;
    private GeometryChangedListener listener;
    protected Integer width;
    protected Integer height;
    protected String vprofile;

    KeyFrameHolder(int ptype) {
        this.ptype = ptype;
    }

    public static KeyFrameHolder makeKeyFrameHolder(String codec, int ptype) {
        if ("H264".equalsIgnoreCase(codec)) {
            return new H264KeyFrameHolder(ptype);
        }
        if ("VP8".equalsIgnoreCase(codec)) {
            return new VP8KeyFrameHolder(ptype);
        }
        // keeps packets for NACKs but knows no key frames
        return new KeyFrameHolder(ptype) {
            @Override
            boolean startsKey(byte[] payload) {
                return false;
            }

            @Override
            void parse(List<Pkt> frame) {
            }
        };
    }

    /**
     * true if this packet starts a key frame
     */
    abstract boolean startsKey(byte[] payload);

    /**
     * sets width, height and vprofile from a complete key frame
     */
    abstract void parse(List<Pkt> frame);

    /**
     * A key frame is the packets with one stamp, from a packet that starts a key up to the one
     * with mark 1.
     */
    public synchronized void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        Pkt p = new Pkt(payload, stamp, ssrc, seqno, ptype, mark);
        // A new stamp before the mark means the end was lost. The part collected so far is
        // dropped, and the previous key stays.
        if (pending != null && pending.get(0).stamp != stamp) {
            pending = null; // lost the end of it
        }
        if (pending == null && startsKey(payload)) {
            pending = new ArrayList<>();
            // A new key start empties recent, so NACKs are only served from the newest key onward.
            recent.clear();
        }
        if (recent.size() >= MAXPKTS) {
            recent.removeFirst();
        }
        recent.addLast(p);
        if (pending != null) {
            pending.add(p);
            if (mark == 1) {
                gotKey(pending);
                pending = null;
            }
        }
    }

    /**
     * key is replaced and any in-flight request is cleared even if parse then fails.
     */
    private void gotKey(List<Pkt> frame) {
        key = frame;
        keyframeSeqNo = frame.get(0).seqno;
        inFlightSince = 0;
        Integer ow = width;
        Integer oh = height;
        try {
            // Parse errors, such as reading past a short SPS, are only logged so that capture
            // still completes.
            parse(frame);
        } catch (RuntimeException x) {
            Log.warn("can't parse keyframe " + x);
        }
        if (LOGKEYFRAMES) {
            Log.info("keyframe at " + keyframeSeqNo + " of " + frame.size() + " packets " + width + "x" + height);
        }
        // The listener fires only when both sizes are known and at least one changed. Note the
        // argument order: height, then width.
        if ((listener != null) && (width != null) && (height != null) && (!width.equals(ow) || !height.equals(oh))) {
            listener.onGeometryChange(height, width);
        }
    }

    /**
     * A request counts as in flight until a key frame arrives or INFLIGHTMS pass, so a lost
     * request does not block later ones.
     */
    public synchronized boolean isInFlight() {
        // For example, a request made at time t counts as in flight until t + 2000 ms.
        return (inFlightSince != 0) && (System.currentTimeMillis() - inFlightSince < INFLIGHTMS);
    }

    public synchronized void setInFlightTrue() {
        inFlightSince = System.currentTimeMillis();
    }

    public synchronized long getKeyframeSeqNo() {
        return keyframeSeqNo;
    }

    public synchronized String getVProfile() {
        return vprofile;
    }

    public synchronized Integer getHeight() {
        return height;
    }

    public synchronized Integer getWidth() {
        return width;
    }

    /**
     * A copy of a held packet whose index matches seqno in the low 16 bits (as NACKs carry), or null.
     */
    public synchronized Pkt getSinglePacket(long seqno, int ptype) {
        for (Pkt p : recent) {
            // The oldest matching packet in recent is returned. The copy carries the ptype passed
            // in, not the stored one.
            if ((p.seqno & 0xffff) == (seqno & 0xffff)) {
                return new Pkt(p.payload, p.stamp, p.ssrc, p.seqno, ptype, p.mark);
            }
        }
        return null;
    }

    /**
     * replays the held key frame, in order, as copies
     */
    public void sendKey(RTPMarkedDataSink sink) {
        List<Pkt> k;
        synchronized (this) {
            // Replay happens outside the lock. The list is safe to walk, because no packets are
            // added to it once it becomes key.
            k = key;
        }
        for (Pkt p : k) {
            // Payloads are cloned so the sink cannot alter the held frame.
            sink.dataPacketReceived(p.payload.clone(), p.stamp, p.seqno, p.mark);
        }
    }

    public synchronized void setOnGeomChange(GeometryChangedListener l) {
        listener = l;
    }
}
