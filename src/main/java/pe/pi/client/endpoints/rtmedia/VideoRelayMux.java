/*
 * Feeds one SRTP session from a shared AbstractAVMux rather than from a separate process. Once
 * startMedia has subscribed vsender, the mux calls it for each video packet. Each packet is
 * counted, captured with its sequence shifted by vidSeqOffset, and queued in missed, while a
 * dedicated thread calls sendOne on outsrtp about every millisecond. close stops that thread and
 * unsubscribes, and keyframe requests go to the mux only for this relay's own csrc.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;

import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class VideoRelayMux extends AbstractRelay {

    /**
     * Subscriber handed to the mux. The same object is used to add, remove and request keyframes,
     * so it must stay the one built in mkRelay.
     */
    RTPMarkedDataSink vsender;
    long vidSeqOffset = 0;
    long lastVidSeqSent = 0;
    private volatile Thread vSendThread;
    private final AbstractAVMux mux;
    private final String vcodec;

    public VideoRelayMux(SCTPStream s, String lab, SmallScreen screen, AbstractAVMux gmux) throws Exception {
        super(s, lab, screen);
        // Stream identity is random per relay, while payload type and codec come from the mux so
        // the offer matches what it produces.
        csrc = Math.abs(r.nextInt());
        type = gmux.getVtype();
        vcodec = gmux.getVcodec();
        mux = gmux;
        r.nextBytes(msid);
        r.nextBytes(appdata);
        Log.debug("VideoRelayMux init");
    }

    @Override
    void mkRelay() throws Exception {
        vsender = new RTPMarkedDataSink() {
            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                vstats.addStats(stamp, payload.length, csrc);
                // With vidSeqOffset 0, seq 1200 is captured as 1200; a positive offset shifts
                // every later number down by that amount.
                long nseq = seq - vidSeqOffset;
                lastVidSeqSent = nseq;
                Pkt p = capture(payload, stamp, (int) csrc, nseq, type, mark, false);
                missed.add(p);
                Log.verb("session " + slice._session + " sending video " + stamp + " seq" + nseq);
            }

            @Override
            public void setSSRC(long ss) {
                outsrtp.setSSRC(ss);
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

        super.mkRelay();
        outsrtp.setSSRC(csrc);

        // Sends from a thread of its own so the mux's callback only queues. The loop ends once
        // close nulls vSendThread, after at most one more sendOne.
        vSendThread = new Thread(() -> {
            while (vSendThread != null) {
                sendOne(outsrtp);
                long nap = 1L;
                Log.verb("nap is " + nap);
                try {
                    Thread.sleep(nap);
                } catch (InterruptedException e) {
                }
            }
        }
        );
        vSendThread.setName("vsmux" + (id+1));
        vSendThread.start();
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        String vmsidS = Packet.getHex(msid);
        // Unlike VideoRelay's offer, this one adds the mux's profile and frame size, with width
        // and height written as strings.
        String profile = mux.getVProfile();
        int vheight = mux.getVHeight();
        int vwidth = mux.getVWidth();
        String vappdataS = Packet.getHex(appdata);

        return Json
                .createObjectBuilder()
                .add("type", "offer")
                .add("info", Json.createObjectBuilder()
                        .add("msid", vmsidS)
                        .add("datamid", slice._mid)
                        .add("vtype", "" + type)
                        .add("codec", vcodec + "/90000")
                        .add("appdata", vappdataS)
                        .add("csrc", "" + csrc)
                        .add("vprofile", profile)
                        .add("width", "" + vwidth)
                        .add("height", "" + vheight)
                ).build();
    }

    @Override
    public void close(SCTPStream stream) {
        vSendThread = null;
        mux.removeVideoSub(vsender);
        super.close(stream);
    }

    @Override
    void startMedia(JsonValue v) throws Exception {
        Log.debug("media on session " + slice._session + " starting ");
        mux.addVideoSub(vsender);
    }

    @Override
    protected void resendKeyFrame(long ssrc) {
        // Only a request naming this relay's csrc triggers a keyframe; requests for any other SSRC
        // are ignored.
        if (ssrc == csrc) {
            Log.debug("sending a keyframe ");
            mux.sendKey(vsender);
        } else {
            Log.debug("won't be sending a keyframe ");
        }

    }

}
