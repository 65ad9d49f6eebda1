/*
 * Relays one shared mux's audio and video to a single far peer over SRTP, and answers camera and
 * microphone JSON commands. mkRelay builds an audio sink that sends each packet at once and a
 * video sink that renumbers packets and queues them in missed; startMedia subscribes both sinks to
 * the mux. A max-priority thread calls sendOne with the video session, sleeping NAP ms between
 * calls, until close sets vSendThread to null. Inbound audio goes back to the mux's audioSink, and
 * inbound video goes to the vDeliverPayload hook. NACKed sequence numbers are looked up locally,
 * then in the mux with vidSeqOffset added back.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.RTPDataSink;

import java.io.EOFException;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.DirtyMarkedRTPDataSink;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class AudioVideoRelayMux extends AbstractRelay {

    /**
     * Shared source of audio and video; this relay subscribes and unsubscribes its two sinks, asks
     * it for key frames and retransmissions, and reports offer details from it.
     */
    private final AbstractAVMux mux;

    RTPMarkedDataSink vsender;
    protected final int vtype;

    private DirtyMarkedRTPDataSink asender;

    protected final int atype;

    /**
     * Video SSRC, returned by getSsrc, set on the video session and advertised as csrc in the
     * offer.
     */
    private long vcsrc;
    /**
     * Random 10-byte values, hex-encoded into the offer's msid and appdata fields.
     */
    byte[] vmsid = new byte[10];
    byte[] vappdata = new byte[10];
    protected ICESRTP outvsrtp;
    /**
     * Subtracted from mux video sequence numbers so the peer sees one continuous sequence across
     * camera off and on; lastVidSeqSent holds the last rewritten number.
     */
    long vidSeqOffset = 0;
    long lastVidSeqSent = 0;

    /**
     * Volatile so the send loop sees the null written by close and leaves its loop.
     */
    private volatile Thread vSendThread;
    private Stats astats;
    private final String acodec;
    private final String vcodec;
    public static long NAP = 1;
    public static int MAXQUEUE = 250;
    /**
     * Gates reportLoss: true while video is subscribed, false after cameraoff.
     */
    private boolean reportVideoLoss;
    /**
     * One thread, so RTCP packets are handled in arrival order and off the caller's thread.
     */
    private final ExecutorService rtcpEx;
    /**
     * Last video packet queued, used by queuePoll to measure how far behind a dequeued packet is.
     */
    Pkt recent;

    public AudioVideoRelayMux(SCTPStream s, String lab, SmallScreen screen, AbstractAVMux gmux) throws Exception {
        super(s, lab, screen);
        vcsrc = Math.abs(r.nextInt());
        vtype = gmux.getVtype();
        atype = type = gmux.getAtype();
        acodec = gmux.getAcodec();
        vcodec = gmux.getVcodec();
        astats = new Stats();
        mux = gmux;
        r.nextBytes(vmsid);
        r.nextBytes(vappdata);
        // Caps the video queue at MAXQUEUE: duplicates are refused via contains, a new live packet
        // arriving when full is refused (add returns false), and a resend arriving when full is
        // kept while another queued packet is evicted.
        missed = new PriorityBlockingQueue() {
        // over-ride the add() method to do some checking (it can
        // get seriously behind if not receiving, so if we get MAXQUEUE
        // pkts behind then start dropping packets)
        @Override
        public boolean add(Object e) {
            Pkt p = (Pkt) e;
            boolean ret = false;
            if (!contains(p)) {
                if (size() >= MAXQUEUE) {
                    // We have a problem to solve. We can 
                    // drop audio or video.
                    if (p.resend) {
                        // it's a video resend - keep it and drop the biggest-sequence-number packet
                        ret = super.add(p);
                        // Delegates to Pkt.compareTo, the same ordering the priority queue uses,
                        // so the maximum is the packet that would be polled last.
                        Comparator c = new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Pkt p1 = (Pkt) o1;
                                Pkt p2 = (Pkt) o2;
                                return p1.compareTo(p2);
                            }
                            
                        };
                        // Scans the whole queue, so each eviction costs time linear in the queue
                        // size.
                        Optional<Pkt> maxP = stream().max(c);
                        maxP.ifPresent(drop -> {
                            remove(drop);
                            Log.warn("Queue (resend) is now " + size() + " dropping packet "
                                    + (drop != null ? Long.toString(drop.seqno) : "null"));
                        });
                    } else {
                        // not a resend, so drop the incoming packet
                        Log.warn("Queue is now " + size() + " dropping packet "
                                + (p != null ? Long.toString(p.seqno) : "null"));
                    }
                } else {
                    ret = super.add(p);
                }
            } else {
                Log.info("dropping duplicate " + p.seqno);
            }
            return ret;
        }
        };
        rtcpEx = Executors.newSingleThreadExecutor(r ->
                new Thread(r, "RTCP-" + id + "-Exec"));
        Log.debug("AudioVideoRelayMux init");
    }

    @Override
    protected long getSsrc() {
        return vcsrc; 
    }

    /**
     * No-op hook called with each inbound video packet and its extended index; subclasses override
     * it to consume received video.
     */
    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {}

    @Override
    void mkRelay() throws Exception {

        vsender = new RTPMarkedDataSink() {

            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                // Before any camera toggle vidSeqOffset is 0, so mux sequence numbers pass through
                // unchanged.
                vstats.addStats(stamp, payload.length, vcsrc);
                long nseq = seq - vidSeqOffset;

                lastVidSeqSent = nseq;
                // Built with resend false, so when the queue is full this packet is the one
                // dropped rather than an older one.
                Pkt p = capture(payload, stamp, (int) vcsrc, nseq, vtype, mark, false);
                recent = p;
                boolean o = missed.add(p);
                if (!o) {
                    Log.info("dropped " + p.seqno);
                }
                Log.verb("session " + slice._session + " sending video " + stamp + " seq" + nseq);
            }

            @Override
            public void setSSRC(long ss) {
                outvsrtp.setSSRC(ss);
            }

            @Override
            public String toString() {
                return "v->" + farPrint;
            }

            @Override
            public Map getStatsMap() {
                return getStats();
            }
        };
        // Audio skips the queue and is sent on the calling thread; the sequence number is cast to
        // char, keeping its low 16 bits, so 65537 goes out as 1.
        asender = new DirtyMarkedRTPDataSink() {
            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                astats.addStats(stamp, payload.length, vcsrc);
                try {
                    outsrtp.sendPacket(payload, stamp, (char) seq, atype, mark == 1);
                    Log.verb("session " + slice._session + " sending audio " + stamp);
                } catch (EOFException eof) {
                    Log.info("session " + slice._session + " eof on audio send-side - close() stream " + eof.getMessage());
                    // End of stream closes the whole relay; other IO errors are only logged so one
                    // failed packet does not stop audio.
                    close();
                } catch (IOException ex) {
                    Log.warn("Problem sending packet " + ex);
                    // and carry on..
                }
            }

            @Override
            public void setSSRC(long ss) {
                outsrtp.setSSRC(ss);
            }
            
            @Override
            public String toString() {
                return "a->" + farPrint;
            }

            @Override
            public Map getStatsMap() {
                return null;
            }
        };
        // outsrtp is used only after this parent call.
        super.mkRelay();

        // Give us a path back other way.
        RTPDataSink rtpds = (byte[] data, long stamp, long seqno) -> {
            mux.audioSink(farPrint, data, stamp, seqno);
        };
        outsrtp.setRTPDataSink(rtpds);
        Properties[] flip = flipProps(cprops);
        outvsrtp = new ICESRTP((id + 1), vtype, flip[0], flip[1]) {
            @Override
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                // do the seq rollover 
                super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                // Read after the parent call so the index reflects this packet, extended past the
                // 16-bit wrap.
                long seqno = this.getIndex();
                vDeliverPayload(payload, stamp, ssrc, seqno, mark);
            }
        };
        outvsrtp.setICE(slice);
        outvsrtp.setSSRC(vcsrc);
        outvsrtp.setRealloc(true);
        // Runs until close nulls vSendThread; every Throwable is caught so one failed send does
        // not end video.
        vSendThread = new Thread(() -> {
            long now = System.currentTimeMillis();
            while (vSendThread != null) {
                try {
                    sendOne(outvsrtp);
                    Thread.sleep(NAP);
                } catch (Throwable t) {
                    Log.warn("Caught throwable " + t.getMessage());
                    t.printStackTrace();
                }
            }
            Log.warn("Quitting");
        });
        vSendThread.setName("vsmux" + (id + 1));
        vSendThread.setPriority(Thread.MAX_PRIORITY);
        vSendThread.start();

    }

    @Override
    protected Pkt queuePoll() {
        Pkt ret = null;
        try {
            // Waits at most 100 ms and returns null on timeout, so the send loop can recheck
            // whether it should stop.
            ret = (Pkt) ((BlockingQueue) missed).poll(100L, TimeUnit.MILLISECONDS);

            if ((recent != null) && (ret != null)) {
                // Stamps use a 90 kHz clock: a gap of 18000 ticks is 0.2 s, over the 0.1 s
                // threshold, so it is logged.
                double late = ((recent.stamp - ret.stamp) / 90000.0);
                if (Math.abs(late) > 0.1) {
                    Log.verb("video late by " + late);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt is logged and null is returned, as on a timeout.
            Log.warn("timeout in dq " + ex.toString());
        }
        return ret;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        // The parent handles the message first; only when it returns null are the camera and mic
        // types tried, lower-cased, and an unknown type replies failed.
        JsonObject ret = super.onJsonMessage(messj);
        if (ret == null) {
            Log.verb("inbound ->" + messj.toString());
            String type = messj.getString("type", "unknown").toLowerCase();
            boolean retval = false;
            switch (type) {
                case "cameraon":
                    retval = enableVideo();
                    break;
                case "cameraoff":
                    retval = disableVideo();
                    break;
                case "micon":
                    retval = enableMic();
                    break;
                case "micoff":
                    retval = disableMic();
                    break;
                default:
                    Log.error("type was " + type);
                    break;
            }
            ret = Json.createObjectBuilder().add("type", (retval ? "ok" : "failed")).build();

        }
        return ret;
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        // Both the audio and video entries carry the video msid; audio keeps the parent's appdata
        // and csrc and a fixed opus/48000/2 codec.
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);
        String vmsidS = Packet.getHex(vmsid);
        String vappdataS = Packet.getHex(vappdata);
        String profile = mux.getVProfile();
        int vheight = mux.getVHeight();
        int vwidth = mux.getVWidth();
        return Json.createObjectBuilder().add("type", "offer")
                .add("vinfo", Json.createObjectBuilder().add("msid", vmsidS).add("datamid", slice._mid).add("vtype", "" + vtype).add("codec",
                        vcodec + "/90000").add(
                        "appdata", vappdataS).add("csrc", "" + vcsrc).add("vprofile", profile).add("width", "" + vwidth).add("height", "" + vheight))
                .add("ainfo", Json.createObjectBuilder().add("msid", vmsidS).add("datamid", slice._mid).add("atype", "" + atype).add(
                        "codec",
                        "opus/48000/2").add("appdata", appdataS).add("csrc", "" + csrc)
                        .add("samplerate", mux.getAudioSampleRate())
                        .add("ptime", mux.getAudioPtime())).build();
    }

    @Override
    public void close(SCTPStream aThis) {
        // Sinks are unsubscribed first so the mux stops feeding them, then the send loop is told
        // to stop before the parent closes.
        mux.removeVideoSub(vsender);
        mux.removeAudioSub(asender);
        vSendThread = null;
        super.close(aThis); 
        if (astats != null) {
            astats.cancelStats();
        }
    }

    @Override
    void startMedia(JsonValue v) throws Exception {
        Log.debug("media on session " + slice._session + " starting ");
        // Video is always subscribed here; only the audio direction decides whether inbound audio
        // is taken.
        String aDirection = getAudioDirection(v);

        mux.addVideoSub(vsender);
        reportVideoLoss = true;

        mux.addAudioSub(asender);
        // sendrecv makes this peer the mux's selected audio and sets mustReceive; any other
        // direction selects none.
        if (aDirection.equalsIgnoreCase("sendrecv")) {
            Log.debug("Starting inbound audio");
            mux.setSelectedAudio(farPrint);
            mustReceive = true;
        } else {
            mustReceive = false;
            mux.setSelectedAudio("none");
            Log.debug("Not starting inbound audio");
        }

    }

// some of this is a bit ambiguous - video or audio types could legitimately use these..
    @Override
    protected ICESRTP checkType(int t) {
        // When audio and video share a type number, video wins because it is checked last.
        ICESRTP ret = null;
        if (t == atype) {
            ret = outsrtp;
        }
        if (t == vtype) {
            ret = outvsrtp;
        }
        return ret;
    }

    @Override
    protected void resendKeyFrame(long ssrc) {
        // An SSRC of 1 is accepted as well as the video SSRC; the queue is cleared before sendKey
        // pushes a key frame into vsender, so queued older frames are not sent ahead of it.
        if (((ssrc == vcsrc) || (ssrc == 1)) && (vsender != null)) {
            Log.info("requesting a keyframe");
            Log.info("clearing queue of " + missed.size());
            missed.clear();
            mux.sendKey(vsender);
        } else {
            Log.info("not requesting a keyframe for " + ssrc);
        }
    }

    private boolean enableVideo() {
        boolean ret = true;
        try {
            // The mux returns the first sequence number of the key frame it starts with;
            // reportVideoLoss is set only if subscribing succeeds.
            long firstSeqInKey = mux.addVideoSub(vsender);
            // The new key's first sequence number is mapped onto the one after the last sent. For
            // example, key 5000 after sent 120 gives offset 4879, so packet 5000 goes out as 121.
            vidSeqOffset = firstSeqInKey - lastVidSeqSent - 1;
            reportVideoLoss = true;
        } catch (Exception ex) {
            Log.info("can't add video for " + farPrint);
            ret = false;
        }
        return ret;
    }

    private boolean disableVideo() {
        boolean ret = true;
        try {
            mux.removeVideoSub(vsender);
            // Loss reporting stops while video is off, so the gap in received video is not
            // reported.
            reportVideoLoss = false;
        } catch (Exception ex) {
            Log.info("can't remove video for " + farPrint);
            ret = false;
        }
        return ret;
    }

    private boolean enableMic() {
        boolean ret = true;
        try {
            mux.addAudioSub(asender);
        } catch (Exception ex) {
            Log.info("can't add audio for " + farPrint);
            ret = false;
        }
        return ret;
    }

    private boolean disableMic() {
        boolean ret = true;
        try {
            mux.removeAudioSub(asender);
        } catch (Exception ex) {
            Log.info("can't remove audio for " + farPrint);
            ret = false;
        }
        return ret;
    }

    @Override
    protected Pkt getPktWithSeq(long seqno) {
        // Tries the parent's own store first.
        Pkt p = super.getPktWithSeq(seqno);
        if (p == null) {
            // could be a video packet we have...
            Log.debug("asking mux for packet");
            // dataPacketReceived subtracts the offset to rewrite, so adding it back gives the
            // mux's own number.
            long nseq = seqno + vidSeqOffset;
            // Example: the peer NACKs 121 with offset 4879, so the mux is asked for 5000; the copy
            // is rebuilt with 121 and keeps the mux packet's encrypted flag.
            Pkt np = mux.getPktWithSeq(nseq);
            if (np != null) {
                p = new Pkt(np.payload, np.stamp, np.ssrc, seqno, np.ptype, np.mark);
                p.encrypted = np.encrypted;
            }
        }
        return p;
    }

    @Override
    protected void resendPktsLog(long mssrc, List<Long> missing) {
        // Only logs the NACKed sequence numbers beside the queue's last sequence and depth;
        // nothing is resent here.
        StringBuffer mess = new StringBuffer("Would resend these : ");
        for (Iterator<Long> i = missing.iterator(); i.hasNext();) {
            Long seq = i.next();
            mess.append(seq).append(" ");
        }
        Log.debug("Nack'd. " + mess  + " current queue seq is " + lastVidSeqSent + " depth is " + missed.size());
    }

    @Override
    protected void reportLoss() {
        if (reportVideoLoss) {
            super.reportLoss();
        }
    }

    @Override
    public Map getStats() {
        // Adds the mux's current video size, as longs, when the parent returns a map.
        Map lstats = super.getStats();
        if (lstats != null) {
            lstats.put("width", (long) mux.getVWidth());
            lstats.put("height", (long) mux.getVHeight());
        }
        return lstats;
    }

    @Override
    protected boolean rtcpRecieved(RTCP rtcp) {
        // Parent processing runs later on rtcpEx and updateBWE is called only when it returns
        // true; this method returns false at once regardless.
        rtcpEx.submit( () -> {
            if (super.rtcpRecieved(rtcp)) {
                mux.updateBWE();
            }
        });
        return false;
    }
        
}
