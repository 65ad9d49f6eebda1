/*
 * Extends the audio/video relay to also consume video received from the peer. Each inbound video
 * packet is captured by a KeyFrameHolder built for the mux's video codec and type, then forwarded
 * to an RTPRepeater when one is set. setRTPRepeater first replays the held key frame to the new
 * repeater, so it can begin from a key frame.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonValue;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.av.RTPRepeater;
import pe.pi.client.av.keyframes.KeyFrameHolder;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class BiAVRelayMux extends AudioVideoRelayMux {

    private RTPRepeater videoPlayer;
    KeyFrameHolder kfh;

    public BiAVRelayMux(SCTPStream s, String lab, SmallScreen screen, AbstractAVMux gmux) throws Exception {
        super(s, lab, screen, gmux);
        Log.debug("BiAVRelayMux init");
        // Created for the mux's video codec and payload type.
        kfh = KeyFrameHolder.makeKeyFrameHolder(gmux.getVcodec(), gmux.getVtype());
    }

    public void setRTPRepeater(RTPRepeater vr) throws SocketException {
        videoPlayer = vr;
        RTPMarkedDataSink svr = new RTPMarkedDataSink() {
            HashMap empty = new HashMap();

            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                videoPlayer.dataPacketReceived(payload, stamp, seq, mark);
                Log.info("should be slow sending...");
            }

            @Override
            public void setSSRC(long ss) {
            }

            @Override
            public Map getStatsMap() {
                return empty;
            }
        };
        // Replays the stored key frame into the new repeater through the wrapper sink.
        kfh.sendKey(svr);
    }  

    @Override
    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        // Captured even while no repeater is set, so a key frame is ready for setRTPRepeater.
        kfh.capture(payload, stamp, ssrc, seqno, mark);
        if (videoPlayer != null) {
            videoPlayer.dataPacketReceived(payload, stamp, seqno, mark); 
        }
    }
    
    @Override
    void startMedia(JsonValue v) throws Exception {
        super.startMedia(v);
        
        Log.debug("video media on session " + slice._session + " starting ");
        String vDirection = getVideoDirection(v);
        
        if (vDirection.equalsIgnoreCase("sendrecv")) {
        } 
    }
}
