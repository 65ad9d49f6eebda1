/*
 * Relays one media stream over ICE, set up by JSON messages on an SCTP stream: an "upgrade"
 * message builds the answer component and the SRTP/SRTCP pair, an "answer" starts media through
 * the subclass, and a "stats" message returns counters. setICE must be called before "upgrade",
 * and mkRelay must run before media starts, since outsrtp stays null until then. Inbound packets
 * whose payload type matches this relay go to outsrtp; the rest are parsed as SRTCP and handled in
 * rtcpRecieved (keyframe requests, REMB, NACK, receiver reports, BYE). Sent packets are cached by
 * sequence number, NACKs requeue them onto the missed queue, and sendOne drains that queue one
 * packet at a time.
 */
package pe.pi.client.endpoints.rtmedia;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCIceCandidate;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.InvalidRTCPPacketException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.SRTCPProtocolImpl;
import com.phono.srtplight.SRTPProtocolImpl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;

import pe.pi.client.av.Pkt;
import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.endpoints.rtmedia.util.REMB;
import pe.pi.client.small.CandidateTransport;
import pe.pi.client.small.PacedCandidateTransport;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

/**
 * A streaming media relay, negotiated over a JSON SCTP endpoint.
 */
public abstract class AbstractRelay extends JsonEndpoint implements NeedsICE {

    /**
     * Shared by every relay: each constructor adds 4, and the current value is passed to the
     * ICESRTP built in mkRelay.
     */
    static int id = 10;
    SliceConnectJSON slice;
    /**
     * Used as the SSRC of outgoing SRTP and matched against receiver-report blocks in
     * rtcpRecieved.
     */
    long csrc;
    /**
     * A daemon timer shared by all relays, so it never keeps the JVM alive; it runs both the
     * sender-report tasks and the delayed JSON replies.
     */
    protected  static Timer tock = new Timer("AbstractRelayTimer", true);
    /**
     * Payload type that marks an inbound packet as this relay's RTP in checkType; packets of any
     * other type are handed to the SRTCP parser.
     */
    int type = 0 ;
    protected String label;
    byte msid[] = new byte[10];
    SRTCPProtocolImpl outsrtcp;
    ICESRTP outsrtp;
    protected Stats vstats;
    protected SCTPStream stream;
    byte appdata[] = new byte[10];
    protected final SecureRandom r;
    protected Properties[] cprops;
    protected boolean mustReceive = true;
    protected final String farPrint;
    /**
     * Packets waiting to be sent or resent; NACK handling adds to it and sendAMissed polls from
     * it, and the concurrent queue needs no outside locking for this.
     */
    Queue<Pkt> missed;
    private final SmallScreen screen;

    /**
     * Counts outgoing packets and octets and, once scheduled, sends an RTCP sender report with
     * those totals on each timer run.
     */
    protected class Stats extends TimerTask {

        private long pkts, octs, stamp, startStamp, ssrc;
        boolean stop = false;

        /**
         * The first call with a nonzero ssrc records it with the start stamp and schedules the
         * task; a zero ssrc leaves the field at zero, so the next call tries to schedule again,
         * and a second schedule of the same TimerTask throws IllegalStateException, which is
         * logged.
         */
        public void addStats(long stamp, int octs, long ssrc) {
            this.pkts++;
            this.octs += octs;
            this.stamp = stamp;
            if (this.ssrc == 0) {
                this.ssrc = ssrc;
                this.startStamp = stamp;
                startSendingSR();
            }
        }

        /**
         * Only sets a flag; the task cancels itself at its next run, which can be up to 20 seconds
         * later.
         */
        public void cancelStats() {
            stop = true;
        }

        protected void startSendingSR() {
            Log.debug("scheduling RTCP SRs for " + ssrc);
            try {
                // First report after 10 ms, then one every 20 seconds.
                tock.scheduleAtFixedRate(this, 10, 20000);
            } catch (IllegalStateException x) {
                Log.error("can't schedule stats for " + farPrint + " because "+ x.getMessage());
            }
        }

        @Override
        public void run() {
            if (stop) {
                cancel();
            }else {
                long ntp =  AudioRelay.toNtpTime(System.currentTimeMillis());
                try {
                    outsrtcp.sendSR(ssrc, ntp, stamp, pkts, octs);
                } catch (Exception ex ) {
                    Log.debug("problem sending SR packet "+ex.getMessage());
                    if (Log.getLevel() >= 4) {
                        ex.printStackTrace();
                    }
                    // After a failed send the next run cancels the task, so no more reports are
                    // sent.
                    stop=true;
                }
            }
        }
    }

    /**
     * Random msid and appdata bytes and a random csrc are drawn here; farPrint is the peer id of
     * the SCTP association and identifies the far end in logs and getClientId.
     */
    public AbstractRelay(SCTPStream sctps,String lab,SmallScreen screen) throws Exception {
        super(sctps);
        stream = sctps;
        Log.debug("AbstractRelay init");

        id += 4;
        r = new SecureRandom();
        r.nextBytes(msid);
        r.nextBytes(appdata);
        csrc = Math.abs(r.nextInt());
        label = lab;
        farPrint = stream.getAssociation().getPeerId();
        vstats = new Stats();
        missed = new ConcurrentLinkedQueue<>();
        this.screen=screen;
        screen.setStatus("M", "N");
    }

    abstract void startMedia(JsonValue answerSdp) throws Exception;

    abstract JsonObject mkComponent(SliceConnectJSON ice);

    /**
     * Orders the crypto properties by DTLS role: in the client role the extracted order is kept,
     * otherwise the two are swapped; for {A, B} a client gets flip[0]=A and a server gets
     * flip[0]=B, which mkRelay then hands to both ICESRTP and SRTCP.
     */
    protected Properties[] flipProps(Properties[] cprops) {
        return flipProps(cprops, slice);
    }

    public static Properties[] flipProps(Properties[] cprops, SliceConnectJSON ls) {
        boolean client = ls.getMice().getDtlsClientRole();
        Properties cp[] = {cprops[1], cprops[0]};
        return client ? cprops : cp;
    }

    /**
     * Returns outsrtp only when the packet's payload type equals this relay's type; otherwise
     * null, which sends the packet down the RTCP path.
     */
    protected ICESRTP checkType(int t) {
        return type == t ? outsrtp : null;
    }

    /**
     * Needs slice to be set by setICE first. It installs the inbound RTP handler before the SRTP
     * and SRTCP objects exist, so packets arriving in between reach neither parser.
     */
    void mkRelay() throws Exception {
        cprops = slice.extractCryptoProps();
        screen.setStatus("M","M");
        RTCIceTransport tr = slice.getCDT().getTransport();
        tr.getSelectedCandidatePair();
        EventHandler onRTP = (pkt) -> {
            Log.verb("inbound encrypted srtp packet.");
            if (pkt != null && (pkt instanceof RTCRtpPacket)) {

                try {
                    DatagramPacket data = ((RTCRtpPacket) pkt).data;
                    ICESRTP srtp;

                    // Masks off the marker bit of the second byte to get the RTP payload type;
                    // RTCP packet types 200 to 204 mask to 72 to 76, so they fall to the else
                    // branch unless type has one of those values.
                    if (null != (srtp = checkType(0x7f & data.getData()[data.getOffset() + 1]))) {
                        // Copies the packet into a buffer of exactly its length at offset 0,
                        // carrying over the source address and port, before handing it to the SRTP
                        // parser.
                        byte[] buff = new byte[data.getLength()];
                        DatagramPacket ndp = new DatagramPacket(buff, buff.length);
                        System.arraycopy(data.getData(), data.getOffset(), buff, 0, buff.length);
                        ndp.setAddress(data.getAddress());
                        ndp.setPort(data.getPort());
                        srtp.parseICEPacket(ndp);
                        Log.verb("parsed encrypted srtp packet.");

                    } else { // maybe is rtcp?
                        // RTCP received before outsrtcp is assigned at the end of mkRelay is
                        // dropped.
                        if (outsrtcp != null) {
                            RTCP[] rtcps = outsrtcp.inbound(data);
                            for (RTCP rtcp : rtcps) {
                                Log.verb("RTCP " + rtcp);
                                rtcpRecieved(rtcp);
                            }

                        }
                    }
                } catch (InvalidRTCPPacketException ex) {
                    Log.debug("Didn't like rtcp packet " + ex.getMessage());
                    if (Log.getLevel() > 4) {
                        ex.printStackTrace();
                    }
                } catch (GeneralSecurityException ex) {
                    Log.error("problem with crypto in RTCP " + ex.getMessage());
                } catch (IOException ex) {
                    Log.debug("Didn't like rtp/rtcp packet " + ex.getMessage());
                    if (Log.getLevel() > 4) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        tr.onRTP = onRTP;
        EventHandler ocpc = tr.oncandidatepairchange;
        // Wraps the existing pair-change handler: it delegates first, then puts onRTP back on the
        // transport so inbound media keeps reaching this relay after the pair changes.
        tr.oncandidatepairchange = d -> {
            Log.debug("candidate pair changed after audio came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel = (RTCIceCandidatePair) d;
            tr.onRTP = onRTP;
        };
        Properties flip[] = flipProps(cprops);
        outsrtp = new ICESRTP(id, type, flip[0], flip[1]);
        outsrtp.setICE(slice);
        outsrtp.setSSRC(csrc);
        outsrtp.setRealloc(true);
        
        // SRTCP output goes through outsrtp's network send, so reports travel over the same ICE
        // path as the media.
        outsrtcp = new SRTCPProtocolImpl(flip[0], flip[1]) {
            @Override
            protected void sendToNetwork(byte release[]) throws IOException {
                outsrtp.sendToNetwork(release);
            }
        };

    }


    /**
     * Sends at most one queued packet and returns its payload size, or 0. An EOF closes the relay;
     * other I/O errors are only logged.
     */
    protected int sendOne(SRTPProtocolImpl vsrtp) {
        int psize = 0;

        try {
            psize = sendAMissed(vsrtp);
        } catch (EOFException eof) {
            Log.info("session " + slice._session + " eof video on send-side - close() stream " + eof.getMessage());
            close();
        } catch (IOException ex) {
            Log.warn("Problem sending packet " + ex);
        }
        return psize;
    }

    /**
     * Parses the message as a JSON object and sends any reply 100 ms later on the shared timer
     * thread instead of from inside this callback.
     */
    @Override
    public void onMessage(SCTPStream strm, String message) {
        try {
            Log.debug("got json message " + message);
            ByteArrayInputStream bin = new ByteArrayInputStream(message.getBytes());
            JsonReader reader = Json.createReader(bin);

            JsonObject messj = (JsonObject) reader.read();
            JsonObject reply = onJsonMessage(messj);
            if (reply != null) {
                TimerTask tosend = new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            sendJson(reply);
                        } catch (Exception ex) {
                            Log.error("cant send " + reply);
                        }
                    }
                };
                tock.schedule(tosend, 100);
            }
        } catch (Exception ex) {
            Log.error("cant deal with Json message to " + strm.getLabel());
            ex.printStackTrace();
        }
    }

    /**
     * Serialises the object into a Writer that turns each write call into one or more SCTP string
     * messages of at most 65534 chars; for example, a 140000-char write goes out as 65534, 65534
     * and 8932 chars.
     */
    @Override
    public void sendJson(JsonObject jo) throws Exception {
        Writer jstream = new Writer() {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                Log.debug("write on fake json stream " + _stream.getLabel());
                int sent = 0;
                // split into chunks shorter than 65535 chars
                while (sent < len) {
                    int chunk = len - sent;
                    if (chunk >= 65535) {
                        chunk = 65534;
                    }
                    String j = new String(cbuf, off + sent, chunk);
                    try {
                        Log.debug("relay sending json chunk " + j);
                        _stream.send(j);
                        sent += chunk;
                    } catch (Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }

            @Override
            public void flush() throws IOException {
                Log.debug("flush on fake json stream");
            }

            @Override
            public void close() throws IOException {
                Log.debug("close on fake json stream");
            }
        };
        JsonWriter jsonWriter = Json.createWriter(jstream);

        jsonWriter.writeObject(jo);
    }

    @Override
    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }


    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObject ret = null;
        Log.debug(label + " inbound ->" + messj.toString());
        String type = messj.getString("type", "extension");
        if (type.equalsIgnoreCase("upgrade")) {
            screen.setStatus("M", "U");
            try {
                ret = mkComponent(slice);
                mkRelay();
            } catch (Exception ex) {
                ret = Json.createObjectBuilder().add("type", "exception").build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }

        }
        if (type.equalsIgnoreCase("answer")) {
            screen.setStatus("M", "A");
            // The "sdp" value may be missing; startMedia then receives null.
            JsonValue sdp = messj.get("sdp");
            Log.debug("got answer now starting RTP");

            try {
                startMedia(sdp);
                ret = Json.createObjectBuilder().add("type", "ok").build();
            } catch (Exception ex) {
                ret = Json.createObjectBuilder().add("type", "exception").build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        // Reports the getStats counters plus the far IP and ICE path; vstats is set in the
        // constructor, so getStats yields a map here.
        if (type.equalsIgnoreCase("stats")) {
            Map<String,Long> stat = getStats();
            JsonObjectBuilder jstat = Json.createObjectBuilder();
            stat.forEach((k, v) -> {
                jstat.add(k, v.longValue());
            });
            jstat.add("farIp", getFarIP());
            jstat.add("icePath", getIcePath());

            ret = jstat.build();
        }
        return ret;
    }

    public void close() {
        close(stream);
    }

    /**
     * Only stops outsrtp and flags the sender-report task to stop; the stream passed in is not
     * itself closed here.
     */
    @Override
    public void close(SCTPStream s) {
        screen.setStatus("M", "C");
        if (outsrtp != null) {
            outsrtp.terminate();
        }
        if (vstats != null) {
            vstats.cancelStats();
        }
    }

    String getAudioDirection(JsonValue answerSdp) {
        return getDirection("audio", answerSdp);
    }

    String getVideoDirection(JsonValue answerSdp) {
        return getDirection("video", answerSdp);
    }

    /**
     * Returns "sendrecv" when the answer is not an object or has no "contents", "unknown" when no
     * entry has the requested media type, and otherwise the first match's "direction", falling
     * back to its "recvonly" field or "none".
     */
    String getDirection(String mtype, JsonValue v) {
        String ret = "sendrecv";
        if (v instanceof JsonObject) {
            JsonArray contents = ((JsonObject) v).getJsonArray("contents");
            if (contents != null) {
                ret = contents.stream().filter((JsonValue cel) -> {
                    String type = ((JsonObject) cel).getJsonObject("media").getJsonString("type").getString();
                    Log.debug("contents type =" + type);
                    return type.equalsIgnoreCase(mtype);
                }).map(acel -> {
                    JsonObject jac = (JsonObject) acel;
                    String r = jac.getString("direction", null);
                    Log.debug(mtype + " contents direction =" + r);
                    if (r == null) {
                        r = jac.getString("recvonly", "none");
                        Log.debug("using " + mtype + " contents recvonly =" + r);
                    }
                    Log.debug(mtype + " direction =" + r);
                    return r;
                }).findFirst().orElse("unknown");
            } else {
                Log.warn("no contents in answer");
            }
        }
        return ret;
    }
    /**
     * Loss tracking from receiver reports; bwe starts at 768000 and is replaced by each REMB
     * estimate.
     */
    long lastlost = 0, lastseen = 0, packetloss = 0, bwe = 768000;
    private long lastsent = 0;
    /**
     * Number of slots in the ring of sent packets kept for NACK resends.
     */
    final static int CACHE_SIZE = 500;

    protected long getSsrc() {
        return csrc;
    }

    /**
     * Puts the smoothed loss percentage on the screen status line.
     */
    protected void reportLoss() {
        screen.setStatus("M", "L "+packetloss);
    
    }

    /**
     * Returns true for REMB, receiver reports and BYE; only then is the current bwe pushed to a
     * paced candidate transport. PSFB format 1 asks for a keyframe, and RTPFB format 1 is a NACK
     * whose sequence numbers are requeued.
     */
    protected boolean rtcpRecieved(RTCP rtcp) {
        boolean ret = false;
        if (rtcp instanceof RTCP.PSFB) {
            RTCP.PSFB psfb = (RTCP.PSFB) rtcp;
            if (psfb.getFmt() == 1) {
                Log.debug("PSFB fmt 1 ssrc was " + psfb.getMssrc());
                resendKeyFrame(psfb.getMssrc());
                screen.setStatus("M","R");
            }
            if (psfb.getFmt() == REMB.FMT) {
                Log.debug("PSFB fmt 15 fci was " + Packet.getHex(psfb.getFci()));
                bwe = REMB.getBwe(psfb.getFci());
                ret = true;

            }
            Log.debug("PSFB" + psfb.toString());
        }
        if (rtcp instanceof RTCP.RTPFB) {
            RTCP.RTPFB fb = (RTCP.RTPFB) rtcp;
            if (fb.getFmt() == 1) {
                Log.debug("RTPFB fmt 1 (nack) fci was " + Packet.getHex(fb.getFci()));
                List<Long> missing = fb.getSeqList();
                String st = resendPkts(fb.getMssrc(), missing);
                screen.setStatus("M","F "+st);
            } else {
                screen.setStatus("M", "F");
            }
        }
        if (rtcp instanceof RTCP.ReceiverReport) {
            RTCP.ReceiverReport rr = (RTCP.ReceiverReport) rtcp;
            Log.debug("ReceiverReport " + rr.toString());
            RTCP.ReportBlock[] reports = rr.getReports();
            for (RTCP.ReportBlock r : reports) {
                if (r.getSsrc() == getSsrc()) {
                    long lost = r.getCumulost();
                    long seen = r.getHighestSeqRcvd();
                    // The first matching report only records a baseline, because no earlier counts
                    // exist to form a delta.
                    if (lastseen != 0) {
                        // first time through there is no last...
                        long dlos = lost - lastlost;
                        long dseen = seen - lastseen;
                        long ploss = 0;
                        // With no new packets seen, it uses the report's 8-bit loss fraction
                        // instead: a fraction of 64 gives (100*64)/256 = 25 percent.
                        if (dseen == 0) {
                            ploss = (100 * r.getFrac()) / 256;
                            Log.debug("reporting loss as frac " + r.getFrac());

                        } else {
                            // For example, cumulative loss going from 10 to 15 while the highest
                            // sequence rises from 1000 to 1100 gives 500/100 = 5 percent.
                            ploss = (100 * dlos) / dseen;
                        }
                        // A rise is taken at once, while a fall is averaged in: with 20 stored and
                        // 4 measured, the new value is 12.
                        if (ploss > packetloss) {
                            packetloss = ploss;
                        } else {
                            packetloss = (ploss + packetloss) / 2;
                        }
                        if (packetloss == 100L) {
                            Log.debug("reporting 100% loss lastseen=" + lastseen + " lastlost=" + lastlost + " lastsent=" + lastsent + " lost=" + lost + " seen=" + seen);

                        }
                        Log.debug("loss pct = " + packetloss);
                    }
                    lastlost = lost;
                    lastseen = seen;
                }
            }
            // packetloss is a long, so this holds from 1 percent upward.
            if (packetloss > 0.1) {
                reportLoss();
            }
            ret = true;

        }
        if (rtcp instanceof RTCP.BYE) {
            Log.info("RTCP BYE");
            Log.debug(rtcp.toString());
            close(stream);
            screen.setStatus("M", "B");

            ret = true;
        }
        if (ret && slice != null) {
            CandidateTransport cdt = slice.getCDT();

            if (cdt != null && (cdt instanceof PacedCandidateTransport)) {
                PacedCandidateTransport pct = (PacedCandidateTransport) cdt;
                pct.setTargetBitrate(bwe);
            }
        }
        return ret;
    }

    /**
     * With under 1 percent loss the previous value moves a tenth toward the remote estimate (old
     * 1000000, estimate 1200000 gives 1100000, while a lower estimate gives 900000). Above 5
     * percent it shrinks by half the loss fraction (10 percent gives 950000), and otherwise it is
     * unchanged.
     */
    public static long recalcBwe(long bwe, long oldbwe, double lossPercentage) {
        double vbwe = bwe;
        // adjust the previous setting according to the reported loss
        if (lossPercentage < 1) {
            long step = oldbwe / 10;
            vbwe = oldbwe + ((bwe > oldbwe) ? step : -step);
            Log.debug("bwe increase as loss < 1% was " + (oldbwe / 1000) + " est " + (bwe / 1000) + " step " + (step / 1000) + " vbwe=" + vbwe);
        } else if (lossPercentage > 5) {
            vbwe = (1 - 0.5 * (lossPercentage / 100)) * oldbwe;
            Log.debug("bwe decrease as loss > 5%");
        } else {
            Log.debug("bwe stable as loss acceptable");
            vbwe = oldbwe;
        }
        Log.debug("remote estimate was " + bwe + " our setting is" + (long) vbwe);
        return (long) vbwe;
    }
    
    /**
     * Does nothing here; rtcpRecieved calls it on each PSFB format 1 with the media SSRC.
     */
    protected void resendKeyFrame(long ssrc) {
    }

    protected void resendPktsLog(long mssrc, List<Long> missing) {
        StringBuffer mess = new StringBuffer("Would resend these : ");
        for (Long seq : missing) {
            mess.append(seq).append(" ");
        }
        Log.debug("Nack'd. " + mess + " current seq is " + outsrtp.getSeqno());
    }

    /**
     * Returns null when vstats is null; otherwise the sender counters, current bwe and the loss
     * tracking values, all as longs.
     */
    public Map getStats() {
        HashMap<String, Long> lstats = null;
        if (vstats != null) {
            lstats = new HashMap<>();
            lstats.put("snd_pkts", vstats.pkts);
            lstats.put("snd_octs", vstats.octs);
            lstats.put("snd_stamp", vstats.stamp);
            lstats.put("ssrc", vstats.ssrc);
            lstats.put("startStamp", vstats.startStamp);
            lstats.put("bwe", bwe);
            lstats.put("lastlost", lastlost);
            lstats.put("lastseen", lastseen);
            lstats.put("packetloss", packetloss);
        }
        return lstats;
    }

    public String getClientId() {
        return farPrint;
    }

    /**
     * Returns the remote candidate's IP, an empty string if no slice is set, or the name of the
     * last step reached when a later link in the chain is null.
     */
    public String getFarIP() {
        String addr = "";
        if (slice != null) {
            CandidateTransport cdt = slice.getCDT();
            addr = "slice";
            if (cdt != null) {
                addr = "candidateTransport";
                RTCIceTransport tr = cdt.getTransport();
                if (tr != null) {
                    addr = "transport";
                    RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
                    if (cp != null) {
                        addr = "pair";
                        RTCIceCandidate re = cp.getRemote();
                        if (re != null) {
                            addr = "remote";
                            String ip = re.getIp();
                            if (ip != null) {
                                addr = ip;
                            }
                        }
                    }
                }
            }
        }
        return addr;
    }

    /**
     * Follows the same chain as getFarIP, but ends with the remote candidate's type instead of its
     * IP.
     */
    public String getIcePath() {
        String path = "";
        if (slice != null) {
            CandidateTransport cdt = slice.getCDT();
            path = "slice";
            if (cdt != null) {
                path = "candidateTransport";
                RTCIceTransport tr = cdt.getTransport();
                if (tr != null) {
                    path = "transport";
                    RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
                    if (cp != null) {
                        path = "pair";
                        RTCIceCandidate re = cp.getRemote();
                        if (re != null) {
                            path = re.getType().toString();
                        }
                    }
                }
            }
        }
        return path;
    }
    Pkt[] cache = new Pkt[CACHE_SIZE];

    protected void capture(byte payload[], long stamp, int ssrc, long seqno, int atype, int mark) {
        capture(payload,stamp,ssrc,seqno,atype, mark,true);
    }
    
    /**
     * Keeps the low 16 bits, the RTP sequence number space; 65537 becomes 1.
     */
    public static long shortSeq(long seq) {
        return seq & 0xffffL;
    }

    /**
     * Stores the packet in slot shortSeq(seqno) % 500, replacing whatever was there; seq 70000
     * gives short 4464 and slot 464. Also records lastsent.
     */
    protected Pkt capture(byte payload[], long stamp, int ssrc, long seqno, int atype, int mark,boolean enc) {
        Pkt part = new Pkt(payload, stamp, ssrc, seqno, atype, mark);
        part.encrypted=enc;
        int offs = (int) (shortSeq(seqno) % CACHE_SIZE);
        cache[offs] = part;
        lastsent = seqno;
        return part;
    }

    /**
     * A slot only counts as a hit when its packet's 16-bit sequence equals the requested value;
     * asking for 964 finds slot 464, and if that holds 1464 the result is null.
     */
    protected Pkt getPktWithSeq(long seqno) {
        Pkt ret = null;
        int offs = (int) (shortSeq(seqno) % CACHE_SIZE);
        ret = cache[offs];
        if (ret != null) {
            if ((shortSeq(ret.seqno)) != seqno) {
                Log.debug("cache miss " + seqno + " vs " + ret.seqno + " short " + shortSeq(seqno));
                ret = null;
            } else {
                Log.debug("cache hit" + seqno);
            }
        } else {
            Log.warn("cache low" + seqno);

        }
        return ret;
    }

    protected int sendAMissed() throws IOException {
        return sendAMissed(outsrtp);
    }
    
    protected Pkt queuePoll() {
        return  missed.poll();
    }
    /**
     * Packets already encrypted are resent as they are. An unencrypted packet goes through
     * reSendUnEncryptedPacket if it is flagged for resend, and otherwise is sent for the first
     * time with its sequence number cut to 16 bits. It is then flagged as encrypted, so a later
     * requeue takes the first branch.
     */
    protected int sendAMissed(SRTPProtocolImpl srtp) throws IOException {

        Pkt p = queuePoll();
        if (p != null) {
            Log.verb("send of " + p.seqno + "encrypted = " + p.encrypted);
            if(p.encrypted) {
                srtp.reSendEncryptedPacket(p.payload, p.stamp, p.seqno, p.ptype, p.mark == 1);
            } else {
                if (p.resend) {                
                    srtp.reSendUnEncryptedPacket(p.payload, p.stamp, p.seqno, p.ptype, p.mark == 1);
                } else {
                    srtp.sendPacket(p.payload,p.stamp,(char)(p.seqno), p.ptype,p.mark==1);
                }
                p.encrypted=true;
                }
        }
        if (Log.getLevel() > 4 ) { 
            Log.verb("queue depth =" + missed.size());
        }
        // Returns the payload length sent, or 0 when the queue was empty.
        return p== null ? 0 : p.payload.length;
    }

    /**
     * Each cached packet not already queued is flagged for resend and queued. For misses it only
     * logs whether the sequence is already queued, compared modulo 65535, or what the oldest
     * queued one is. Returns found over requested, such as "3/5", which is shown on the screen.
     */
    protected String resendPkts(long mssrc, List<Long> missing) {
        resendPktsLog(mssrc, missing);
        int found=0;
        for (Long seq : missing) {
            Pkt p = getPktWithSeq(seq);
            if (p != null) {
                if (!missed.contains(p)) {
                    p.resend =true;
                    boolean o = missed.add(p);
                    if (o) {
                        Log.debug("requeued " + p.seqno);
                        found++;
                    } else {
                        Log.debug("dropped requeue of " + p.seqno);
                    }
                } else {
                    Log.debug("duplicate queue of " + p.seqno);
                }
            } else {
                if (missed.stream().anyMatch(o -> (o.seqno % 65535) == seq)) {
                    Log.info("already queued " + seq);
                } else {
                    Pkt oldest = missed.peek();
                    if (oldest != null) {
                        Log.debug(" oldest queued is " + (oldest.seqno % 65535) + " wanted " + seq);
                    } else {
                        Log.debug( "can't find " + seq);
                    }
                }
            }
        }
        return ""+found+"/"+missing.size();
    }

}
