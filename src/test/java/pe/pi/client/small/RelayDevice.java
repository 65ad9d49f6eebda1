package pe.pi.client.small;

import com.phono.srtplight.Log;

import pe.pi.client.endpoints.rtmedia.AudioRelay;
import pe.pi.client.endpoints.rtmedia.VideoRelay;
import pe.pi.client.endpoints.rtmedia.gstH264;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;

/**
 * A device as TermDevice starts one, with the relay labels mapped as Slapp maps them.
 */
public class RelayDevice {

    /**
     * Prints "QR " and the fingerprint for the tests to wait on. A label not listed, or a relay
     * that fails to build, gets null.
     */
    public static void main(String[] args) throws Exception {
        SmallScreen screen = new DummyScreen() {
            @Override
            public void drawQr(String finger) {
                System.out.println("QR " + finger);
            }
        };
        App.connectOnce(screen, (l, s) -> {
            try {
                switch (l) {
                    case "rtpmic":
                        return new AudioRelay(s, l, screen);
                    case "videorelay":
                        return new VideoRelay(s, l, screen);
                    case "gstH264":
                        return new gstH264(s, l, screen);
                }
            } catch (Exception ex) {
                Log.error("can't instanciate " + l);
            }
            return null;
        }, ".", false);
    }
}
