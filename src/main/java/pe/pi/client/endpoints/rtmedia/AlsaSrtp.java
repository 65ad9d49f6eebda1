/*
 * Connects a local sound device, driven through PhonoAudioShim, to the SRTP session used by the
 * inherited relay code, so captured audio is sent and received audio is played. The constructor
 * fixes the payload type and the echo-cancellation setting. mkRelay picks a codec and initialises
 * the device. It then wires a capture receiver that feeds outsrtp, and an RTP sink that writes
 * back to the device. startMedia starts capture. close stops both directions and releases the
 * device before running the inherited close.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.AudioException;
import com.phono.audio.AudioReceiver;
import com.phono.audio.StampedAudio;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPDataSink;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class AlsaSrtp extends AbstractRelay {

    private final PhonoAudioShim audio;
    private final CodecList codecList;

    /**
     * mkRelay matches CODEC against Codec.name. SDPCODEC holds the same codec text that
     * mkComponent writes literally into the offer.
     */
    static String CODEC = "OPUS";
    static String SDPCODEC = "opus/48000/2";
    static int CTYPE = 111;
    /**
     * Only the capture callback uses first and then. first makes outsrtp start receiving once, on
     * the first captured block.
     */
    private boolean first = true;
    private long then;

    /**
     * Relay audio to alsa.
     *
     * @param s SCTPStream
     * @param lab label
     * @param screen screen
     */
    public AlsaSrtp(SCTPStream s, String lab, SmallScreen screen) throws Exception {
        this(s,lab,screen,false);
    }
    
    /**
     * EC reaches the shim as the string property doEC, either true or false, before the codec list
     * is built over that shim.
     */
    public AlsaSrtp(SCTPStream s, String lab, SmallScreen screen, boolean EC) throws Exception {
        super(s, lab, screen);
        type = CTYPE;
        Log.debug("AlsaSrtp init");
        audio = new PhonoAudioShim();
        audio.setAudioProperty("doEC", ((EC) ? "true" : "false"));
        codecList = new CodecList(audio);
    }

    @Override
    void startMedia(JsonValue v) throws Exception {
        audio.startRec();
    }

    @Override
    public void close(SCTPStream aThis) {
        audio.stopRec();
        audio.stopPlay();
        audio.destroy();
        super.close(aThis);
    }

    @Override
    void mkRelay() throws Exception {
        // The inherited setup runs first because both callbacks built below use outsrtp.
        super.mkRelay();
        Codec codec = null;
        Codec[] codecs = codecList.getCodecs();
        // Falls back to the first codec when none is named OPUS. An empty codec array would make
        // this index throw.
        codec = codecs[0];
        for (Codec c : codecs) {
            Log.debug("Codec name " + c.name);
            if (CODEC.equals(c.name)) {
                codec = c;
                break;
            }
        }
        audio.init(codec.iaxcn, 100);
        // The shim calls this when captured audio is available. Each call drains every queued
        // StampedAudio block, so a burst of several frames goes out as several packets, in order.
        AudioReceiver ar = (audioFace, avail) -> {
            if (first) {
                outsrtp.startrecv();
                first = false;
                then = System.currentTimeMillis();
            }
            try {
                StampedAudio sa = audioFace.readStampedAudio();
                while (sa != null) {
                    int fac = CodecList.getFac(audioFace.getCodec());
                    long dur = sa.getStamp();
                    // The RTP timestamp is the frame stamp multiplied by the per-codec factor from
                    // CodecList.getFac.
                    long ts = dur * fac;
                    outsrtp.sendPacket(sa.getData(), ts, type);
                    sa = audioFace.readStampedAudio();
                }
            } catch (Exception ex) {
                Log.warn("Problem sending captured audio " + ex);
            }
            // Once outsrtp reports finished, capture and playback stop, so the device no longer
            // feeds a finished session.
            if (outsrtp.finished()) {
                audioFace.stopRec();
                audioFace.stopPlay();
            }
        };
        audio.addAudioReceiver(ar);
        // Received payloads are played back. The incoming stamp is replaced by seqno times the
        // shim frame interval, e.g. seqno 7 with an interval of 20 gives 140, which is then cast
        // to int for the StampedAudio.
        RTPDataSink rtpds = (data, stamp, seqno) -> {
            StampedAudio sa = audio.getCleanStampedAudio();
            stamp = seqno * audio.getFrameInterval();
            sa.setStampAndBytes(data, 0, data.length, (int) stamp);
            try {
                audio.writeStampedAudio(sa);
            } catch (AudioException ex) {
                Log.error(ex.toString());
            }
        };
        outsrtp.setRTPDataSink(rtpds);
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);
        // The fingerprint, with colons removed, is only logged and does not go into the offer.
        String farPrint = slice.getFarFingerprint().replaceAll(":", "");
        Log.debug("farprint is " + farPrint);
        return Json.createObjectBuilder().add("type", "offer")
                .add("info", Json.createObjectBuilder()
                        .add("msid", msidS)
                        .add("datamid", slice._mid)
                        .add("vtype", type + "")
                        .add("codec", "opus/48000/2")
                        .add("appdata", appdataS)
                        .add("csrc", csrc + "")
                )
                .build();
    }

    /**
     * Standalone run that logs the mixers as JSON and builds a codec list, exercising device and
     * codec discovery without a connection.
     */
    public static void main(String argv[]) {
        Log.setLevel(9);
        StringBuffer bret = new StringBuffer("{\n");
        PhonoAudioShim.getMixersJSON(bret);
        bret.append("}\n");
        String deviceList = bret.toString();
        Log.debug("audio list is :" + deviceList);
        PhonoAudioShim shim = new PhonoAudioShim();
        CodecList codecList = new CodecList(shim);
    }
}
