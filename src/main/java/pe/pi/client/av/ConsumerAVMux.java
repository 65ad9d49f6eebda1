/*
 * Receives audio and video from a remote peer over an ICE transport, and negotiates them with JSON
 * messages on an SCTP stream. The inner IcedJsonEndpoint sends incoming JSON to doJsonMessage and
 * ICE setup to setConsumerICE. That setup must come first: it stores the slice and crypto
 * properties and sends an "upgrade" request. The peer's "offer" gets an answer with recvonly
 * sections and records SSRCs and payload types, and a later "ok" runs upgrade to build the SRTP
 * and SRTCP contexts. After that, onEvent splits inbound packets by payload type between audio,
 * video and SRTCP.
 */
package pe.pi.client.av;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.audio.AudioException;
import com.phono.srtplight.InvalidRTCPPacketException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.SRTCPProtocolImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.SliceConnect;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

public class ConsumerAVMux extends RTPAVMux implements EventHandler {

    JsonEndpoint jsonendpoint;
    SliceConnectJSON slice;
    private Properties[] cprops;
    RTCIceTransport tr;
    private ICESRTP srcasrtp;
    private ICESRTP srcvsrtp;
    private SRTCPProtocolImpl srcsrtcp;

    /**
     * Adapter that makes the outer mux the stream's JSON listener and lets it receive the ICE
     * connection through NeedsICE.
     */
    class IcedJsonEndpoint extends JsonEndpoint implements NeedsICE {

        IcedJsonEndpoint(SCTPStream s) {
            super(s);
        }

        @Override
        public JsonObject onJsonMessage(JsonObject jo) {
            Log.debug("message to consumer...");
            // The result goes back to JsonEndpoint; only an offer produces a non-null answer.
            return ConsumerAVMux.this.doJsonMessage(jo);
        }

        @Override
        public void setICE(SliceConnectJSON ice) {
            ConsumerAVMux.this.setConsumerICE(ice);
        }

    };
    /**
     * Shared counter for instance ids. Stepping by two leaves the next number free for the video
     * SRTP context, so the first mux uses 1 and 2 and the second uses 3 and 4.
     */
    static int ID = 1;
    private final int id;

    /**
     * SSRCs read from the offer's "csrc" fields and set on the SRTP contexts in upgrade.
     */
    long vssrc;
    long assrc;

    public ConsumerAVMux(SCTPStream s,
            String lab,
            SmallScreen lcd) {
        // No local ports are opened, because media arrives through ICE rather than through the
        // sockets RTPAVMux would use.
        super(0, 0);
        // A type of 0 means not negotiated: gotOffer sets the real types, and upgrade creates a
        // context only for a type that is not zero.
        atype = 0;
        vtype = 0;
        id = ID;
        ID += 2;
        jsonendpoint = new IcedJsonEndpoint(s);
    }

    public JsonEndpoint getListener() {
        return jsonendpoint;
    }

    /**
     * Dispatches on "type". A missing field reads as "unknown" and, like any unrecognised type,
     * returns null with no effect.
     */
    public JsonObject doJsonMessage(JsonObject jo) {
        Log.debug("Consumer got some Json ");
        JsonObject ret = null;
        String act = jo.getString("type", "unknown");
        if (act.equals("offer")) {
            ret = gotOffer(jo);
        } else if (act.equals("ok")) {
            Log.debug("got OK");
            upgrade();
        }
        return ret;
    }

    /**
     * Builds one media section per info object present, audio first, and passes them with their
     * mids to slice.mkAnswer, so setConsumerICE must already have set slice. With both present the
     * sections are [audio, video] and mids is [datamid, audio mid, video mid]; with video alone
     * its default mid is "0".
     */
    private JsonObject gotOffer(JsonObject jo) {
        Log.debug("got an offer");
        JsonObject vinfo = jo.getJsonObject("vinfo");
        Log.debug("vinfo " + (vinfo == null ? "null" : "present"));
        JsonObject ainfo = jo.getJsonObject("ainfo");
        Log.debug("ainfo " + (ainfo == null ? "null" : "present"));
        int mediaCount = 0;
        if (ainfo != null) {
            mediaCount++;
        }
        if (vinfo != null) {
            mediaCount++;
        }
        JsonObjectBuilder[] mediaContentBuilders = new JsonObjectBuilder[mediaCount];
        // Slot 0 is the data channel mid, which defaults to "data" and is overridden by each
        // "datamid" in turn, so video's value wins when both give one.
        String[] mids = new String[mediaCount + 1];
        mids[0] = "data";
        int i = 0;
        if (ainfo != null) {
            JsonObjectBuilder content = Json.createObjectBuilder();
            String mid = ainfo.getString("mid", "" + i);
            haveAudio(ainfo, content, mid);
            mids[0] = ainfo.getString("datamid", mids[0]);
            mediaContentBuilders[i] = content;
            mids[i + 1] = ainfo.getString("mid", "" + i);
            i++;
        }
        if (vinfo != null) {
            JsonObjectBuilder content = Json.createObjectBuilder();
            String mid = vinfo.getString("mid", "" + i);
            haveVideo(vinfo, content, mid);
            mediaContentBuilders[i] = content;
            mids[0] = vinfo.getString("datamid", mids[0]);
            mids[i + 1] = mid;
            i++;
        }
        return slice.mkAnswer(mediaContentBuilders, mids);
    }

    /**
     * Records the video SSRC and payload type, then adds a recvonly video section that offers a
     * single codec.
     */
    private void haveVideo(JsonObject vinfo, JsonObjectBuilder ret, String mid) {
        String vc = vinfo.getString("csrc");
        if (vc != null) {
            vssrc = Long.parseLong(vc);
        }
        String vt = vinfo.getString("vtype", "0");
        if (vt != null) {
            vtype = Integer.parseInt(vt);
        }
        Log.debug("vtype now " + getVtype());
        ret.add("media", Json.createObjectBuilder()
                .add("type", "video")
                .add("port", "9")
                .add("proto", "UDP/TLS/RTP/SAVP")
                .add("pts", Json.createArrayBuilder()
                        .add("" + getVtype()).build()
                ).build()
        );
        ret.add("candidates", Json.createArrayBuilder());
        ret.add("sctpmap", Json.createArrayBuilder());
        // Split on "/", so the string needs at least a name and a clock rate: "H264/90000" gives
        // name H264 and clockrate 90000.
        String cinfo = vinfo.getString("codec", "H264/90000");
        String[] cbits = cinfo.split("/");
        // The codec id is the numeric payload type, the same value listed as a string in pts.
        ret.add("codecs", Json.createArrayBuilder()
                .add(Json.createObjectBuilder()
                        .add("id", vtype)
                        .add("name", cbits[0])
                        .add("clockrate", cbits[1])
                        .add("rtcpfbs", Json.createArrayBuilder()
                                .add(Json.createArrayBuilder().add("goog-remb"))
                                .add(Json.createArrayBuilder().add("nack"))
                        )
                        .add("fmtp",
                                "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"
                        )
                )
        );

        ret.add("mid", mid);
        ret.add("rtcp-mux", true);
        ret.add("direction", "recvonly");

    }

    /**
     * Audio counterpart of haveVideo, except the codec string needs three parts: the default
     * "opus/48000/2" gives name opus, clockrate 48000 and 2 channels.
     */
    private void haveAudio(JsonObject ainfo, JsonObjectBuilder ret, String mid) {
        String ac = ainfo.getString("csrc");
        if (ac != null) {
            assrc = Long.parseLong(ac);
        }
        String at = ainfo.getString("atype", "0");
        if (at != null) {
            atype = Integer.parseInt(at);
        }
        String cinfo = ainfo.getString("codec", "opus/48000/2");
        String[] cbits = cinfo.split("/");

        Log.debug("atype now " + getAtype());
        ret.add("media", Json.createObjectBuilder()
                .add("type", "audio")
                .add("port", "9")
                .add("proto", "UDP/TLS/RTP/SAVP")
                .add("pts", Json.createArrayBuilder()
                        .add("" + getAtype()).build()
                ).build()
        );
        ret.add("candidates", Json.createArrayBuilder());
        ret.add("sctpmap", Json.createArrayBuilder());
        ret.add("codecs", Json.createArrayBuilder()
                .add(Json.createObjectBuilder()
                        .add("id", atype)
                        .add("name", cbits[0])
                        .add("clockrate", cbits[1])
                        .add("channels", cbits[2])
                        .add("fmtp",
                                "minptime=10;useinbandfec=1"
                        )
                )
        );

        ret.add("rtcp-mux", true);
        ret.add("direction", "recvonly");
        ret.add("mid", mid);
    }

    /**
     * Media reaches this mux only through the ICE transport, so both inherited local listeners
     * refuse to start.
     */
    public void startListeningV() throws SocketException, AudioException {
        throw new UnsupportedOperationException("Not externally callable");

    }

    public void startListeningA(boolean echoCanceler) throws SocketException, AudioException {
        throw new UnsupportedOperationException("Not externally callable");

    }

    /**
     * Runs on the peer's "ok", after setConsumerICE and the offer, because it needs cprops, slice
     * and the negotiated types. Every context it builds shares the two property sets from
     * AbstractRelay.flipProps.
     */
    void upgrade() {
        Properties[] flip = AbstractRelay.flipProps(cprops, slice);
        if (getAtype() != 0) {
            srcasrtp = new ICESRTP(id, getAtype(), flip[0], flip[1]) {
                @Override
                protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                    super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                    Log.verb("decrypted audio....");
                    // The long index from getIndex is forwarded in place of the 16-bit cseqno.
                    long seqno = getIndex();
                    ConsumerAVMux.this.aDeliverPayload(payload, stamp, ssrc, seqno, mark);
                }
            };
            srcasrtp.setICE(slice);
            srcasrtp.setSSRC(assrc);
            srcasrtp.setRealloc(true);
        }
        if (getVtype() != 0) {
            // Video uses id + 1, the number left free by the step of two in ID.
            srcvsrtp = new ICESRTP(id + 1, getVtype(), flip[0], flip[1]) {
                @Override
                protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                    super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                    Log.verb("decrypted video....");
                    long seqno = getIndex();
                    ConsumerAVMux.this.vDeliverPayload(payload, stamp, ssrc, seqno, mark);
                }
            };
            srcvsrtp.setICE(slice);
            srcvsrtp.setSSRC(vssrc);
            srcvsrtp.setRealloc(true);
        }
        // SRTCP output is sent through the audio SRTP context's network path.
        srcsrtcp = new SRTCPProtocolImpl(flip[0], flip[1]) {
            @Override
            protected void sendToNetwork(byte[] pay) throws IOException {
                ConsumerAVMux.this.srcasrtp.sendToNetwork(pay);
            }
        };

    }

    /**
     * Stores the connection, extracts its crypto properties and makes this mux the transport's RTP
     * handler, then asks the peer to begin by sending "upgrade".
     */
    void setConsumerICE(SliceConnectJSON ice) {
        Log.debug("consumer ice set ");
        slice = ice;
        cprops = slice.extractCryptoProps();
        RTCIceTransport tr = slice.getCDT().getTransport();
        tr.onRTP = this;

        // The previous candidate-pair handler is kept and still called; after it runs, onRTP is
        // pointed at this mux again.
        EventHandler ocpc = tr.oncandidatepairchange;
        tr.oncandidatepairchange = d -> {
            Log.debug("candidate pair changed after link came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel = (RTCIceCandidatePair) d;
            tr.onRTP = this;
        };
        Log.debug("consumer is about to send upgrade ");
        sendUpgradeReq();
    }

    /**
     * A packet counts as media only if its type matches the audio or video type; everything else
     * goes to the RTCP path.
     */
    protected boolean checkType(int t) {
        return ((getAtype() == t) || (getVtype() == t));
    }

    @Override
    public void onEvent(RTCEventData pkt) {
        Log.verb("inbound encrypted srtp packet.");
        int ptype;
        if ((pkt != null) && (pkt instanceof RTCRtpPacket)) {
            try {
                DatagramPacket data = ((RTCRtpPacket) pkt).data;
                // The RTP payload type is the low 7 bits of the second header byte, so 0xEF
                // (marker set, type 111) gives 111.
                ptype = 0x7f & data.getData()[data.getOffset() + 1];
                if (checkType(ptype)) {
                    // Copies the packet into a buffer of exactly its length starting at offset 0,
                    // with the sender's address and port, and parses the copy.
                    byte[] buff = new byte[data.getLength()];
                    DatagramPacket ndp = new DatagramPacket(buff, buff.length);
                    System.arraycopy(data.getData(), data.getOffset(), buff, 0, buff.length);
                    ndp.setAddress(data.getAddress());
                    ndp.setPort(data.getPort());
                    // Audio is checked before video. Before upgrade both contexts are null, so
                    // media packets are silently dropped.
                    if ((ptype == getAtype()) && (srcasrtp != null)) {
                        srcasrtp.parseICEPacket(ndp);
                    } else if ((ptype == getVtype()) && (srcvsrtp != null)) {
                        srcvsrtp.parseICEPacket(ndp);
                    }
                    Log.verb("parsed encrypted srtp packet.");
                } else {
                    // Once upgrade has built the SRTCP context, each decoded report goes to
                    // rtcpRecieved; before that the packet is only logged as lost.
                    if (srcsrtcp != null) {
                        RTCP[] rtcps = srcsrtcp.inbound(data);
                        for (RTCP rtcp : rtcps) {
                            Log.verb("RTCP " + rtcp);
                            rtcpRecieved(rtcp);
                        }
                    } else {
                        Log.warn("lost packet ptype =" + data.getData()[1]);
                    }
                }
            } catch (InvalidRTCPPacketException ex) {
                // Every failure is logged and the packet is dropped, with stack traces only at
                // higher log levels.
                Log.warn("Didn't like rtcp packet " + ex.getMessage());
                if (Log.getLevel() > 4) {
                    ex.printStackTrace();
                }
            } catch (GeneralSecurityException ex) {
                Log.error("problem with crypto in RTCP " + ex.getMessage());
            } catch (IOException ex) {
                Log.warn("Didn't like rtp/rtcp packet " + ex.getMessage());
                if (Log.getLevel() >= 4) {
                    ex.printStackTrace();
                }
                Log.warn("rejected packet ptype =" + ((RTCRtpPacket) pkt).data.getData()[1]);
                Log.warn("rejected packet length =" + ((RTCRtpPacket) pkt).data.getData().length);
            }
        }
    }

    private void rtcpRecieved(RTCP rtcp) {
        Log.warn("RTCP packet type " + rtcp.toString() + " ignored");
    }

    /**
     * Empty, so key requests from the base class do nothing here.
     */
    @Override
    protected void requestKey() {
    }

    /**
     * The request carries this mux's id in "time". Send errors are logged rather than thrown, so
     * setConsumerICE still completes.
     */
    private void sendUpgradeReq() {
        try {
            JsonObject upgradeReq
                    = Json.createObjectBuilder()
                            .add("type", "upgrade")
                            .add("time", id)
                            .build();
            jsonendpoint.sendJson(upgradeReq);
            Log.debug("Sent upgrade! ");

        } catch (Exception ex) {
            Log.error("cant send upgrade req " + ex.getMessage());
        }

    }

    /**
     * Test harness: a dummy stream logs outgoing messages, an ICE connection that has made an
     * offer is attached, and a sample offer with audio type 111 and video type 96 is fed in,
     * followed by a ten-second wait.
     */
    public static void main(String[] args) throws Exception {
        Log.setLevel(4);
        String message = "{\"type\":\"offer\",\"vinfo\":{\"msid\":\"6ae6b4b428ddc61cf8cc\",\"datamid\":\"data\",\"vtype\":\"96\",\"codec\":\"H264/90000\",\"appdata\":\"978e4943e4a686f80958\",\"csrc\":\"1304895603\"},\"ainfo\":{\"msid\":\"6ae6b4b428ddc61cf8cc\",\"datamid\":\"data\",\"atype\":\"111\",\"codec\":\"opus/48000/2\",\"appdata\":\"556627410ed1e4473672\",\"csrc\":\"2063469931\",\"samplerate\":\"48000\",\"ptime\":\"20\"}}";
        SCTPStream dummyStream = new DummyStream(null, 100) {
            @Override
            public void send(String message) throws Exception {
                Log.debug("Sending -> " + message);
            }
        };
        dummyStream.setLabel("consumerTest");
        ConsumerAVMux opc = new ConsumerAVMux(dummyStream, "dummy", null);
        JsonEndpoint li = opc.getListener();
        SliceConnectJSON ice = new SliceConnectJSON(new SliceConnect(new JksCertMaker(), null));
        ice.setMid("data");
        ice.mkOffer("consumerTest", null);
        ((NeedsICE) li).setICE(ice);
        li.onMessage(dummyStream, message);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
        }

    }

}
