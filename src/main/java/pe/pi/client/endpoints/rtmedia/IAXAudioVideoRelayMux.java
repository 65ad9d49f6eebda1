/*
 * Relays a call between a peer on an SCTP stream and two sources: video from a shared IAXAVMux
 * subscription, and audio from an IAX softphone whose transmitter is supplied by that mux. Video
 * packets reaching vsender are renumbered and queued in `missed`, and a background thread drains
 * that queue through outvsrtp about every 3 ms. Softphone audio goes from
 * IAXAudio.writeStampedAudio into asender and straight out on outsrtp. Audio arriving on outsrtp
 * goes back into IAXAudio, where the softphone reads it. The constructor must build the phone and
 * iaxaudio before mkRelay wires the sinks, and startMedia subscribes video and dials; JSON
 * messages toggle camera and mic, and close tears everything down.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phonefromhere.plain.iax.AbstractAudio;
import com.phonefromhere.plain.iax.ExamplePhoneIax;
import com.phonefromhere.softphone.AudioException;
import com.phonefromhere.softphone.AudioReceiver;
import com.phonefromhere.softphone.GenericSoftphone;
import com.phonefromhere.softphone.StampedAudio;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPDataSink;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.DirtyMarkedRTPDataSink;
import pe.pi.client.av.IAXAVMux;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class IAXAudioVideoRelayMux extends AbstractRelay {

    /**
     * The AbstractAVMux passed in, cast to IAXAVMux; it provides video subscriptions, keyframes,
     * the IAX transmitter and the audio rate and ptime.
     */
    private final IAXAVMux mux;
    RTPMarkedDataSink vsender;
    protected final int vtype;
    
    private DirtyMarkedRTPDataSink asender;
    protected final int atype;
    private long vcsrc;
    byte[] vmsid = new byte[10];
    byte[] vappdata = new byte[10];
    protected ICESRTP outvsrtp;
    /**
     * Subtracted from the mux's sequence numbers so outgoing video numbering carries on across
     * re-subscription; recomputed in enableVideo.
     */
    long vidSeqOffset = 0;
    /**
     * Last renumbered sequence number put on the queue, whether or not it has been sent yet.
     */
    long lastVidSeqSent = 0;
    /**
     * Volatile so that close setting it to null is seen by the send thread, whose loop runs only
     * while this is non-null.
     */
    private volatile Thread vSendThread;
    private Stats astats;
    private final String acodec;
    private final String vcodec;
    private IAXAudio iaxaudio;
    private GenericSoftphone iaxphone;
    /**
     * Most recently captured video packet, used by queuePoll to measure how far behind a dequeued
     * packet is.
     */
    Pkt recent;

    public IAXAudioVideoRelayMux(SCTPStream s, String lab, SmallScreen screen, AbstractAVMux gmux, String animal) throws Exception {
        super(s, lab, screen);
        // Random SSRC for outgoing video; asender also passes it to the audio stats.
        vcsrc = Math.abs(r.nextInt());
        vtype = gmux.getVtype();
        // The audio payload type is also stored in the inherited type field.
        atype = type = gmux.getAtype();
        acodec = gmux.getAcodec();
        vcodec = gmux.getVcodec();
        astats = new Stats();
        this.mux = (IAXAVMux) gmux;
        r.nextBytes(vmsid);
        r.nextBytes(vappdata);
        // Filled by vsender and drained by queuePoll from the send thread.
        missed = new PriorityBlockingQueue<>();
        // Also sets iaxaudio, which the inbound audio sink built in mkRelay calls into.
        iaxphone = makeIaxPhone(animal);
        Log.debug("AudioVideoRelayMux init");


    }

    @Override
    protected long getSsrc() {
        return vcsrc;
    }

    /**
     * Called for each video packet received on outvsrtp with the full 64-bit index; empty here, so
     * subclasses can override it.
     */
    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
    }

    @Override
    void mkRelay() throws Exception {
        // Video sink subscribed to the mux. It queues each packet and does not send it, so the
        // send thread sets the pace.
        vsender = new RTPMarkedDataSink() {
            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                vstats.addStats(stamp, payload.length, vcsrc);
                // With seq 1000 and an offset of 379 the packet is numbered 621.
                long nseq = seq - vidSeqOffset;
                lastVidSeqSent = nseq;
                Pkt p = capture(payload, stamp, (int) vcsrc, nseq, vtype, mark, false);
                recent = p;
                missed.add(p);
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
        // Audio sink that sends each packet at once on outsrtp, in the caller's thread.
        asender = new DirtyMarkedRTPDataSink() {
            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                astats.addStats(stamp, payload.length, vcsrc);
                try {
                    // The cast to char keeps the low 16 bits, so sequence 65537 goes out as 1; the
                    // marker is set only when mark is 1.
                    outsrtp.sendPacket(payload, stamp, (char) seq, atype, mark == 1);
                    Log.verb("session " + slice._session + " sending audio " + stamp);
                } catch (EOFException eof) {
                    Log.info("session " + slice._session + " eof on audio send-side - close() stream " + eof.getMessage());
                    // End of stream on the audio side closes the whole relay, video included.
                    IAXAudioVideoRelayMux.this.close();
                } catch (IOException ex) {
                    Log.warn("Problem sending packet " + ex);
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

        super.mkRelay();
        // Inbound audio from outsrtp is handed to iaxaudio, which queues it for the softphone;
        // seqno is ignored there.
        RTPDataSink rtpds = (byte[] data, long stamp, long seqno) -> {
            iaxaudio.rtpAudioIn(data, stamp, seqno);
        };
        outsrtp.setRTPDataSink(rtpds);

        Properties[] flip = flipProps(cprops);
        // The video ICESRTP takes id + 1, the same number used in the send thread's name.
        outvsrtp = new ICESRTP(id + 1, vtype, flip[0], flip[1]) {
            @Override 
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                long seqno = this.getIndex(); // use the full index, cseqno is truncated
                vDeliverPayload(payload, stamp, ssrc, seqno, mark);
            }
        };
        outvsrtp.setICE(slice);
        outvsrtp.setSSRC(vcsrc);
        outvsrtp.setRealloc(true);
        // Each pass calls sendOne and then sleeps 3 ms; interrupts are ignored, so only close, by
        // nulling vSendThread, ends the loop.
        vSendThread = new Thread(() -> {
            while (vSendThread != null) {
                sendOne(outvsrtp);
                // the shorter this is the less chance video waits for a wake up.
                long nap = 3;
                Log.verb("nap is " + nap);
                try {
                    Thread.sleep(nap);
                } catch (InterruptedException ex) {
                }
            }
        });
        vSendThread.setName("vsmux" + (id + 1));
        vSendThread.start();
    }

    @Override
    protected Pkt queuePoll() {
        Pkt ret = null;
        try {
            ret = ((PriorityBlockingQueue<Pkt>) missed).poll(100, TimeUnit.MILLISECONDS);
            if (recent != null && ret != null) {
                double late = (recent.stamp - ret.stamp) / 90000.0;
                if (Math.abs(late) > 0.1) {
                    Log.verb("video late by " + late);
                }
            }
        } catch (InterruptedException ex) {
            Log.warn("timeout in dq " + ex.toString());
        }
        return ret;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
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
            }
            ret = Json.createObjectBuilder()
                    .add("type", retval?"ok":"failed")
                    .build();
        }
        return ret;
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);
        String vmsidS = Packet.getHex(vmsid);
        String vappdataS = Packet.getHex(vappdata);
        return Json.createObjectBuilder()
                .add("type", "offer")
                .add("vinfo", Json.createObjectBuilder()
                        .add("msid", vmsidS)
                        .add("datamid", slice._mid)
                        .add("vtype", "" + vtype)
                        .add("codec", vcodec+"/90000")
                        .add("appdata", vappdataS)
                        .add("csrc", "" + vcsrc)
                        )
                .add("ainfo", Json.createObjectBuilder()
                        .add("msid", vmsidS)
                        .add("datamid", slice._mid)
                        .add("atype", "" + atype)
                        .add("codec", "opus/48000/2")
                        .add("appdata", appdataS)
                        .add("csrc", "" + csrc)
                        .add("samplerate", mux.getAudioSampleRate())
                        .add("ptime", mux.getAudioPtime())
                        )
                .build();
    }

    @Override
    public void close(SCTPStream aThis) {
        mux.removeVideoSub(vsender);
        iaxphone.hangup();
        vSendThread = null;
        super.close(aThis);
        if (astats != null) {
            astats.cancelStats();
        }
    }

    @Override
    void startMedia(JsonValue v) throws Exception {
        Log.debug("media on session " + slice._session + " starting ");
        String aDirection = getAudioDirection(v);

        mux.addVideoSub(vsender);
        if (!iaxphone.inCall()) {
            iaxphone.dial("600", "100", "tiger");
        }
        if (aDirection.equalsIgnoreCase("sendrecv")) {
            Log.debug("Starting inbound audio");
            mustReceive = true;
            iaxphone.muteMic(false);
        } else {
            mustReceive = false;
            Log.debug("Not starting inbound audio");
            iaxphone.muteMic(true);
        }
    }

    @Override
    protected ICESRTP checkType(int t) {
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
        if ((ssrc == vcsrc || ssrc == 1) && vsender != null) {
            Log.info("a keyframe request");
            mux.sendKey(vsender);
        } else {
            Log.info("not sending a keyframe on request" + ssrc);
        }
    }

    private boolean enableVideo() {
        boolean ret = true;
        try {
            // If addVideoSub throws, the offset is left unchanged and false is returned.
            long firstSeqInKey = mux.addVideoSub(vsender);
            // The offset is chosen so the first packet of the new keyframe follows lastVidSeqSent:
            // with firstSeqInKey 500 and lastVidSeqSent 120, the offset is 379 and seq 500 goes
            // out as 121.
            vidSeqOffset = firstSeqInKey - lastVidSeqSent - 1;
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
        } catch (Exception ex) {
            Log.info("can't remove video for " + farPrint);
            ret = false;
        }
        return ret;
    }

    /**
     * muteMic in the phone built by makeIaxPhone only logs, so with that phone this and disableMic
     * return true.
     */
    private boolean enableMic() {
        boolean ret = true;
        try {
            iaxphone.muteMic(false);
        } catch (Exception ex) {
            Log.info("can't add audio for " + farPrint);
            ret = false;
        }
        return ret;
    }

    private boolean disableMic() {
        boolean ret = true;
        try {
            iaxphone.muteMic(true);
        } catch (Exception ex) {
            Log.info("can't remove audio for " + farPrint);
            ret = false;
        }
        return ret;
    }

    @Override
    protected void resendPktsLog(long mssrc, List<Long> missing) {
        StringBuffer mess = new StringBuffer("Would resend these : ");
        for (Long seq : missing) {
            mess.append(seq).append(" ");
        }
        Log.debug("Nack'd. " + mess + " current queue seq is " + lastVidSeqSent + "depth is " + missed.size());
        Log.debug("Nack'd. next sheduleded was " + ((missed.peek() == null) ? 0 : missed.peek().seqno));
    }

    /**
     * Builds a softphone whose initialize takes its transmitter from the mux and whose audio face
     * is a new IAXAudio. initialize is called here so that transmitter is set before use.
     */
    private GenericSoftphone makeIaxPhone(String animal) {
        ExamplePhoneIax ret = new ExamplePhoneIax() {
            @Override
            public void muteMic(boolean mute) {
                Log.debug("mute not supported yet");
            }

            @Override
            public void initialize() {
                _transmitter = mux.getIAXTrans();
            }
            
        };
        ret.setHost("mux");
        ret.setUsername(animal);
        ret.setPassword("secret");
        iaxaudio = new IAXAudio();
        ret.setAudioFace(iaxaudio);
        ret.initialize();
        return ret;
    }

    /**
     * Adapts the softphone's StampedAudio to RTP. Inbound RTP audio is queued in outbound for the
     * phone to read, and audio the phone writes goes out through asender. rate converts between
     * the phone's stamps and RTP stamps.
     */
    class IAXAudio extends AbstractAudio {

        ConcurrentLinkedQueue<StampedAudio> outbound;
        private AudioReceiver ar;
        private long outstamp;
        private long rtpoutseq;
        /**
         * Replaced in init by the codec sample rate divided by 1000.
         */
        private int rate = 48; // default to opus

        IAXAudio() {
            outbound = new ConcurrentLinkedQueue<>();
        }

        @Override
        public int getOutboundTimestamp() {
            // The stamp of the latest inbound audio, truncated to int.
            return (int) outstamp;
        }

        @Override
        public void addAudioReceiver(AudioReceiver r) throws AudioException {
            ar = r;
        }

        @Override
        public StampedAudio readStampedAudio() throws AudioException {
            // Returns null when no inbound audio is queued.
            return outbound.poll();
        }

        @Override
        public void writeStampedAudio(StampedAudio stampedAudio) throws AudioException {
            // The mark is always 0. rtpoutseq is incremented before use, so the first packet is
            // numbered 1. A stamp of 20 with rate 48 becomes 960.
            int mark = 0;
            byte[] payload = stampedAudio.copyData();
            long stamp = rate * stampedAudio.getStamp();
            rtpoutseq++;
            asender.dataPacketReceived(payload, stamp, rtpoutseq, mark);
        }

        @Override
        public boolean isAudioUp() {
            // Always reports audio as up.
            return true;
        }

        @Override
        public void startPlay() {
            Log.debug("Audio start play");
        }

        @Override
        public void stopPlay() {
            Log.debug("Audio stop play");
        }

        @Override
        public void startRec() {
            Log.debug("Audio start rec");
        }

        @Override
        public void stopRec() {
            Log.debug("Audio stop rec");
        }

        @Override
        public void destroy() throws AudioException {
            Log.debug("Audio destroy");
        }

        /**
         * Divides the RTP stamp by rate, so 960 with rate 48 becomes 20. It then queues the audio
         * and tells the receiver, if one is registered, how many bytes arrived.
         */
        private void rtpAudioIn(byte[] data, long stamp, long seqno) {
            StampedAudio o = getCleanStampedAudio();
            outstamp = stamp / rate;
            o.setStampAndBytes(data, 0, data.length, (int) outstamp);
            outbound.add(o);
            if (ar != null) {
                ar.newAudioDataReady(this, data.length);
            }
        }
        
        @Override
        public void init(long codec, int latency) throws AudioException {
            super.init(codec, latency);
            rate = ((int) this.codec.getSampleRate()) / 1000;

        }

    }
}
