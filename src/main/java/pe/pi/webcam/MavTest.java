package pe.pi.webcam;

import com.phono.audio.codec.OpusCodec;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.util.function.BiFunction;

import pe.pi.client.av.AVMux;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;
import pe.pi.client.small.App;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.VideoRelayProc;

public class MavTest {

    /**
     * Created lazily by the first "videorelay" channel; it is static so the mapper lambda can
     * assign it.
     */
    static VideoRelayProc proc = null;

    static class MavScreen implements SmallScreen {

        @Override
        public void init() throws UnsupportedOperationException {
        }

        @Override
        public void clearScreen() {
        }

        @Override
        public void drawQr(String finger) {
            Log.info("QR is->> " + finger);
        }

        @Override
        public void showMessage(String message) {
            Log.info("message is->> " + message);
        }

        @Override
        public void setStatus(String key, String value) {
            Log.info("status is->> ["+key+"]="+value);
        }

    }

    public static void main(String[] args) throws Exception {
        Log.setLevel(4);
        String homedir = ".";
        SmallScreen screen = new MavScreen();
        App.prefixUrl="http://localhost:8888/ppp/docs/claim.html";
        OpusCodec.Application opusApp = OpusCodec.Application.VOIP;
        OpusCodec.SampleRate opusRate = OpusCodec.SampleRate.FM;
        
        // The PureOpusCodec statics (VOIP, FM rate, 40 ms frames) and the OpusCodec statics (HD,
        // AUDIO) are set separately, so each class keeps its own settings.
        PureOpusCodec.FRAMEINTERVAL = 40;
        PureOpusCodec.PHONOSAMPLERATE = opusRate;
        PureOpusCodec.PHONOAPPLICATION = opusApp;
        
        OpusCodec.PHONOSAMPLERATE = OpusCodec.SampleRate.HD;
        OpusCodec.PHONOAPPLICATION = OpusCodec.Application.AUDIO;

        // The same port, 47806, is given to VideoRelayProc below.
        AVMux mux = new AVMux(47806);
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (l, s) -> {
            Log.info("mapping Datachannel label");
            SCTPStreamListener ret = null;

            try {
                switch (l) {
                    case "videorelay":
                        // Only the first "videorelay" channel creates proc and starts the mux
                        // listening; later channels reuse the same mux.
                        if (null == proc) {
                            proc = new VideoRelayProc(47806);
                            mux.setBweSetter(proc);
                            mux.startListening(false);
                        }
                        Log.debug("Creating " + l);
                        ret = new AudioVideoRelayMux(s, l, screen, mux);
                        break;
                }
            } catch (Exception x) {
                Log.error("opening label " + l + " caused exception " + x.getMessage());
            }
            // Unknown labels, or a failed construction, return null.
            return ret;
        };

        App.connectOnce(screen, mapper, homedir, false);
    }
}
