/*
 * Captures and plays audio on a local device through PhonoAudioShim instead of an external
 * program, while reusing AudioRelay's packet queue, socket and JSON handling. mkRelay wires the
 * same inbound filter and picks a codec. It then initialises the device and builds an
 * RTPAudioSession over the socket from mkDS. It returns null, so no process is launched. Messages
 * with a command field adjust the device; all others go to the inherited handler.
 */
package pe.pi.client.endpoints.rtmedia;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.rtp.RTPAudioSession;
import com.phono.srtplight.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.json.JsonNumber;
import javax.json.JsonObject;

import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

public class AudioSrtp extends AudioRelay {

    private final PhonoAudioShim audio;
    private final CodecList codecList;
    private RTPAudioSession rtp;

    public AudioSrtp(SCTPStream s, String lab, SmallScreen screen) throws Exception {
        super(s, lab, screen);
        // The mixer list is built and logged only when the log level is at least 4.
        if (Log.getLevel() >= 4) {
            StringBuffer bret = new StringBuffer("{\n");
            PhonoAudioShim.getMixersJSON(bret);
            bret.append("}\n");
            String deviceList = bret.toString();
            Log.debug("audio list is :" + deviceList);
        }
        audio = new PhonoAudioShim();
        codecList = new CodecList(audio);

    }

    @Override
    String mkRelay() throws Exception {
        Properties[] cprops = slice.extractCryptoProps();
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair sel = tr.getSelectedCandidatePair();
        EventHandler onRTP = (RTCEventData evd) -> {
            Log.debug("inbound encrypted srtp packet.");
            if (evd != null && evd instanceof RTCRtpPacket) {
                try {
                    RTCRtpPacket pkt = (RTCRtpPacket) evd;
                    DatagramPacket data = pkt.data;
                    // Same rule as in AudioRelay: a packet is queued only when the second byte,
                    // with the marker bit masked off, equals vtype.
                    if ((vtype == (0x7f & data.getData()[data.getOffset() + 1]))) {
                        packetQueue.offer(data, 500, TimeUnit.MILLISECONDS);
                        Log.debug("offered encrypted srtp packet.");
                    } else {
                        Log.debug("dropping RTCP packet.");
                    }
                } catch (InterruptedException ex) {
                    Log.verb("Timeout when pushing srtp packet");
                }
            }
        };
        tr.onRTP = onRTP;
        EventHandler ocpc = tr.oncandidatepairchange;
        tr.oncandidatepairchange = (RTCEventData d) -> {
            Log.debug("candidate pair changed after audio came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel1 = (RTCIceCandidatePair) d;
            tr.onRTP = onRTP;
        };
        DatagramSocket ds = mkDS();
        // No far address is given, since the mkDS socket sends through the slice channel and never
        // uses packet addresses.
        InetSocketAddress far = null;

        Codec codec = null;
        Codec[] codecs = codecList.getCodecs();
        // Defaults to the first codec if none is named OPUS. An empty codec array would make this
        // index throw.
        codec = codecs[0];
        for (Codec c : codecs) {
            Log.debug("Codec name " + c.name);
            if ("OPUS".equals(c.name)) {
                codec = c;
                break;
            }
        }
        audio.init(codec.iaxcn, 100);
        Properties[] flip = flipProps(cprops);
        // The session receives the device, the crypto properties ordered by role, and csrc. It
        // handles both directions that inrtp and outsrtp cover in AudioRelay.
        rtp = new RTPAudioSession(ds, far, vtype, audio, flip[0], flip[1], csrc);
        rtp.setNTP(false);
        // Returning null tells onJsonMessage not to start a process.
        return null;
    }

    @Override
    public void close(SCTPStream aThis) {
        // Capture stops before the session halts, and playback stops before the device is
        // destroyed. rtp is still null if no upgrade arrived.
        audio.stopRec();
        if (rtp != null) {
            rtp.halt();
        }
        audio.stopPlay();
        audio.destroy();
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObject ret = null;
        Log.debug("inbound ->" + messj.toString());
        // Messages with a command field are handled only here, and every such reply is null. gain
        // with a numeric value sets the device gain, cast to float. A missing value or any other
        // command is ignored.
        String command = messj.getString("command", null);
        if (command != null) {
            if (command.equals("gain")) {
                JsonNumber value = messj.getJsonNumber("value");
                if (value != null) {
                    double gain = value.doubleValue();
                    audio.setGain((float) (gain));
                }
            }
        } else {
            ret = super.onJsonMessage(messj);
        }
        return ret;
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
