/*
 * Fans video payloads, and in subclasses audio, out to subscriber sinks. Subscribers are added and
 * removed under the object lock, and each change republishes a fresh array (vall, aall) that
 * delivery loops read without locking. Every video packet is also passed to a KeyFrameHolder,
 * which supplies the keyframe sequence number for new subscribers, single packets by sequence
 * number and the stream's profile and size. updateBWE folds the sinks' stats into one bandwidth
 * figure and sends it through the BweSetter, which also receives keyframe requests. Subclasses
 * provide the media sources via startListeningV, startListeningA and audioSink.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import pe.pi.client.av.keyframes.KeyFrameHolder;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.client.endpoints.rtmedia.util.GeometryChangedListener;

/**
 * the audio and video are muxxed together `through this AVb2b AV provided to
 * multiple SSRCs from a single local video input and the sound card This
 * abstracts away the custody of the mediia source from the muxing.
 */
public abstract class AbstractAVMux {

    public static final String H264 = "H264";
    public static final String VP8 = "VP8";
    public static final String NONE = "none";

    protected int vtype = 96;
    protected String vcodec = H264;
    protected String acodec = "OPUS";
    protected int atype = 111;
    public String defaultVProfile = "42e01f";
    /**
     * Lists changed only under the lock; vall and aall are their array snapshots, replaced whole
     * rather than edited.
     */
    private ArrayList<RTPMarkedDataSink> audioSubs;
    private ArrayList<RTPMarkedDataSink> videoSubs;
    protected RTPMarkedDataSink[] vall = new RTPMarkedDataSink[0];
    protected RTPMarkedDataSink[] aall = new RTPMarkedDataSink[0];
    protected String selectedAudio = NONE;
    protected String cachedAudioSelection;
    private Timer bwepoller;
    /**
     * Limit checked when adding sinks; AVB2BUAMux lowers it to 2.
     */
    private int maxSubs = 9;
    private KeyFrameHolder keyFrameHolder;
    Long videotimestamp;

    public AbstractAVMux() {
        this.audioSubs = new ArrayList<>();
        this.videoSubs = new ArrayList<>();
        // Built for the initial codec and type; setVCodec builds a new one when the codec changes.
        keyFrameHolder = KeyFrameHolder.makeKeyFrameHolder(vcodec,vtype);
    }

    private synchronized void setVall() {
        RTPMarkedDataSink tvall[] = new RTPMarkedDataSink[videoSubs.size()];
        videoSubs.toArray(tvall);
        this.vall = tvall;
    }

    private synchronized void setAall() {
        RTPMarkedDataSink taall[] = new RTPMarkedDataSink[audioSubs.size()];
        audioSubs.toArray(taall);
        this.aall = taall;
        // When the last audio sink leaves, the audio selection goes back to NONE.
        if (aall.length == 0) {
            selectedAudio = NONE;
        }
    }

    public void setSelectedAudio(String id) {
        selectedAudio = id;
        Log.debug("selected audio source is " + id);

    }

    /**
     * Matches VP8 or H264 ignoring case and stores the constant; any other value throws
     * IllegalArgumentException with the codec unchanged.
     */
    public void setVCodec(String codec) {
        String oldcodec = vcodec;
        if (VP8.equalsIgnoreCase(codec) ){
            vcodec = VP8;
        } else {
              if (H264.equalsIgnoreCase(codec)) {
                vcodec = H264;
              } else {
                throw new IllegalArgumentException("New Video codec not supported - " + codec );
              }
        }
        // A new holder, and so the loss of captured keyframes, happens only on a real change:
        // setVCodec("h264") on an H264 mux keeps the old holder.
        if (oldcodec != vcodec) {
           keyFrameHolder = KeyFrameHolder.makeKeyFrameHolder(vcodec,vtype);
        }
    }

    public abstract void audioSink(String from, byte[] data, long stamp, long seqno);

    public abstract void startListeningA(boolean ec) throws SocketException, AudioException;

    public abstract void startListeningV() throws SocketException, AudioException;


    /**
     * Scratch buffer reused for the copies given to modifying sinks; reallocated only when the
     * payload length changes.
     */
    byte vmp[] = new byte[0];

    /**
     * Records the stamp and captures the packet before any sink sees it. Sinks that are
     * DirtyMarkedRTPDataSink get a copy, except the last one, which may take the original since no
     * sink reads after it. A throw from one sink is logged so the rest still get the packet.
     */
    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        videotimestamp = stamp;
        this.capture(payload,stamp,ssrc,seqno,mark);
        RTPMarkedDataSink last = (vall.length > 0 ? vall[vall.length - 1] : null);
        for (RTPMarkedDataSink s : vall) {
            try {
                if (s != null) {
                    byte p[] = payload;
                    if (s != last && (s instanceof DirtyMarkedRTPDataSink)) {
                        if (vmp.length != payload.length) {
                            vmp = new byte[payload.length];
                        }
                        System.arraycopy(payload, 0, vmp, 0, payload.length);
                        p = vmp;
                    }
                    s.dataPacketReceived(p, stamp, seqno, mark);
                } else {
                    Log.warn("Hole in the video relay list ");
                }
            } catch (Throwable ex) {
                Log.debug("relay problem " + ex.getMessage());
            }
        }
    }

    /**
     * Video input is started before audio.
     */
    public void startListening(boolean ec) throws SocketException, AudioException {
        startListeningV();
        startListeningA(ec);
    }

    static class AVNoRoomException extends Exception {
        public AVNoRoomException() {
        }
    }

    /**
     * A duplicate sink is only logged, but the snapshot is rebuilt anyway; a full list throws
     * AVNoRoomException.
     */
    public synchronized void addAudioSub(RTPMarkedDataSink a) throws AVNoRoomException {
        if (audioSubs.size() <= getMaxSubs()) {
            Log.info("adding audio sink " + a.toString());
            if (!audioSubs.contains(a)) {
                audioSubs.add(a);
            } else {
                Log.info("ignoring duplicate add of audio source ");
            }
            setAall();
        } else {
            throw new AVNoRoomException();
        }
    }

    /**
     * The lock covers only the list change; the keyframe lookup and request run after it. Returns
     * the held keyframe sequence number for a newly added sink, or 0 for a duplicate.
     */
    public long addVideoSub(RTPMarkedDataSink a) throws AVNoRoomException {
        long key = 0;
        boolean added = false;
        synchronized (this) {
            if (videoSubs.size() > getMaxSubs()) {
                throw new AVNoRoomException();
            } else {
                Log.info("adding video sink " + a.toString());
                if (!videoSubs.contains(a)) {
                    added = videoSubs.add(a);
                } else {
                    Log.info("ignoring duplicate add of video source ");
                }
                setVall();
            }
        }
        if (added) {
            key = getKeyframeSeqNo();
            sendKey(a);
        }
        return key;
    }

    public synchronized void removeVideoSub(RTPMarkedDataSink a) {
        if (a != null) {
            videoSubs.remove(a);
            Log.info("removing video sink " + a.toString());
            setVall();
        } else {
            Log.warn("not removing null video sink ");
        }
    }

    public synchronized void removeAudioSub(RTPMarkedDataSink a) {
        if (a != null) {
            Log.info("removing audio sink " + a.toString());
            audioSubs.remove(a);
            setAall();
        } else {
            Log.warn("not removing null audio sink ");
        }
    }

    public abstract String getAudioSampleRate();

    public abstract String getAudioPtime();

    /**
     * While the holder reports a request in flight, nothing more is sent; otherwise the flag is
     * set first and then the BweSetter is asked for a keyframe. Without a BweSetter nothing
     * happens.
     */
    protected void requestKey() {
        if (bweSetter != null) {
            boolean inFlight = false;
            if (keyFrameHolder != null) {
                inFlight = keyFrameHolder.isInFlight();
                if (!inFlight) {
                    Log.info("setting in flight true");
                    keyFrameHolder.setInFlightTrue();
                }
            }
            if (inFlight) {
                Log.info("skipping keyframe req - one already in flight");
            } else {
                bweSetter.requestKeyFrame();
            }
        } else {
            Log.warn("cant request keyframe - no BWE interface");
        }
    }

    public long getKeyframeSeqNo() {
        return keyFrameHolder.getKeyframeSeqNo();
    }

    /**
     * Asks for a keyframe through requestKey, which also applies the in-flight check.
     */
    public void sendKey(RTPMarkedDataSink a) {
        Log.info("request fresh keyframe...");
        requestKey();
    }

    void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        keyFrameHolder.capture(payload, stamp, ssrc, seqno, mark);
    }

    /**
     * Uses the profile from the captured stream, or defaultVProfile when there is none.
     */
    public String getVProfile() {
        String ret = null;
        if (keyFrameHolder != null) {
            ret = keyFrameHolder.getVProfile();
        }
        return (ret != null ? ret : defaultVProfile) ;
    }

    /**
     * 0 means the height is not yet known; getVWidth does the same for the width.
     */
    public int getVHeight() {
        Integer ret = null;
        if (keyFrameHolder != null) {
            ret = keyFrameHolder.getHeight();
        }
        return (ret != null ? ret : 0);
    }

    public int getVWidth() {
        Integer ret = null;
        if (keyFrameHolder != null) {
            ret = keyFrameHolder.getWidth();
        }
        return (ret != null ? ret : 0);
    }

    public Pkt getPktWithSeq(long seqno) {
        Pkt ret = null;
        if (keyFrameHolder != null) {
            ret = keyFrameHolder.getSinglePacket(seqno,vtype);
        }
        return ret;
    }

    /**
     * Last figure sent and the effective figure; both stay 768 until setBweSetter replaces them
     * with its default.
     */
    long oldBWE = 768;
    long eBWE = 768; //defaultBWE

    BweSetter bweSetter;

    /**
     * Starts at 10000 and keeps the lowest per-sink estimate from AbstractRelay.recalcBwe, which
     * is given eBWE scaled by 1000 and whose result is divided by 1000. Example: eBWE 768 passes
     * 768000; a result of 500000 becomes 500, which beats 10000. Sinks missing bwe or packetloss
     * stats are skipped.
     */
    public void updateBWE() {
        Log.verb("BWE update...");
	// first we need to call bwsetter to re-compute it's effective BWE
	// based on how many audio streams it's supporting.
        eBWE = this.bweSetter.getEffectiveBWE();
        int abwe = 10000; //initialWideBandBwe
        if (vall != null) {
            for (RTPMarkedDataSink v : vall) {
                Map stats = v.getStatsMap();
                if (stats != null) {
                    Long bwe = (Long) stats.get("bwe");
                    Long ploss = (Long) stats.get("packetloss");
                    if (bwe != null && ploss != null) {
                        long nbwe = AbstractRelay.recalcBwe(bwe, eBWE * 1000, ploss);
                        nbwe = nbwe / 1000;
                        Long ssrc = (Long) stats.get("ssrc");
                        Log.debug("BWE update from " + ssrc + " nbwe=" + nbwe + " bwe=" + bwe + " eBWE =" + eBWE);
                        if (nbwe < abwe) {
                            abwe = (int) nbwe;
                        }
                    } else {
                        Log.debug("bwe or ploss is null" + bwe + " " + ploss);
                    }
                } else {
                    Log.debug("null stats");
                }
            }
        } else {
            Log.debug("no video senders");
        }
        // Sent only when the figure changed and video sinks exist, so an idle mux never sends the
        // 10000 start value.
        if (abwe != oldBWE && vall.length > 0) {
            Log.debug("update bwe");
            if (this.bweSetter != null) {
                this.bweSetter.sendBwe(abwe);
            }
            oldBWE = abwe;
        } else {
            Log.debug("don't update bwe of " + oldBWE + " abwe=" + abwe);
        }
    }

    // effective BWE, falling back to the initial value when none is known
    public long getEffectiveBWE() {
        return (eBWE > 0 ? eBWE : 768);
    }

    /**
     * A setter that also listens for geometry is registered with the keyframe holder so it hears
     * size changes.
     */
    public void setBweSetter(BweSetter b) {
	if (b instanceof GeometryChangedListener) {
	    keyFrameHolder.setOnGeomChange ((GeometryChangedListener)b);
	}
        // Starting both figures at the default means the next updateBWE sends only a figure that
        // differs from it.
        oldBWE = eBWE = b.getDefaultBwe();
        this.bweSetter = b;
        Log.info("BWE setter configured at " + oldBWE);
    }

    public void pollBwe(BweSetter b) {
        Log.warn("this api is deprecated - please use setBweSetter()");
        setBweSetter(b);
    }

    /**
     * Holds the lock, so the size of vall and videoSubs agree while subscribers change.
     */
    public synchronized Map[] getVStats() {
        RTPMarkedDataSink all[] = new RTPMarkedDataSink[vall.length];
        videoSubs.toArray(all);
        Map ret[] = new Map[all.length];
        for (int i = 0; i < all.length; i++) {
            ret[i] = all[i].getStatsMap();
        }
        return ret;
    }

    public int getVtype() {
        return vtype;
    }

    public String getVcodec() {
        return vcodec;
    }

    public String getAcodec() {
        return acodec;
    }

    public int getAtype() {
        return atype;
    }

    public int getMaxSubs() {
        return maxSubs;
    }

    public void setMaxSubs(int maxSubs) {
        this.maxSubs = maxSubs;
    }
}
