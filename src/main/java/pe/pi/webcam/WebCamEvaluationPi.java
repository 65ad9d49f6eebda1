package pe.pi.webcam;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import pe.pi.client.av.V4l2InAVMux;
import pe.pi.client.av.keyframes.KeyFrameHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;
import pe.pi.client.small.App;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.PiBWEProc;

public class WebCamEvaluationPi extends App {

    /**
     * Set only by checkPi from the hex Serial in /proc/cpuinfo; it stays null if reading the file
     * throws IOException.
     */
    private static Long SN;
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;
    private SmallScreen screen;

    // reads the serial number from /proc/cpuinfo and exits unless running on a Raspberry Pi
    public static final void checkPi() {

        Path cpuinfo = Paths.get("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            try {

                {
                    String[] keys = {"Serial", "Model"};
                    String device = "Raspberry Pi";
                    List<String> targs = Arrays.asList(keys);
                    HashMap<String, String> res = new HashMap<>();
                    // Each line is split on ':', and lines with more than one colon are dropped by
                    // the length check. A repeated key keeps its last value.
                    try (Stream<String> lines = Files.lines(cpuinfo)) {
                        lines
                            .map(l -> l.split(":"))
                            .filter(kv -> kv.length == 2)
                            .map(kv -> {
                                kv[0] = kv[0].trim();
                                kv[1] = kv[1].trim();
                                return kv;
                            })
                            .filter(kv -> targs.contains(kv[0]))
                            .forEach(kv -> res.put(kv[0], kv[1]));
                    }
                    String m = res.get(keys[1]);
                    String s = res.get(keys[0]);
                    // Serial is parsed as hex. If no Serial line is present, parseLong(null)
                    // throws NumberFormatException.
                    SN = Long.parseLong(s, 16);
                    if (m == null || !m.startsWith(device)) {
                        // The mask clears the sign bit so the exit status is never negative. For
                        // example, serial 0x80000005 gives intValue -2147483643, and the masked
                        // value is 5.
                        System.exit(0x7fffffff & SN.intValue());
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // With no readable /proc/cpuinfo, the process exits with status 0.
            System.exit(0);
        }
    }

    public static void main(String[] args) throws Exception {
        Log.setLevel(3);
        Log.warn("Running WebCamEvaluationPi - copyright Example Corp - all rights reserved");
        // The system property overrides the default level of 3; a non-numeric value makes parseInt
        // throw.
        String debugS = System.getProperty("pi.pe.client.debug", "3");
        int debugLevel = Integer.parseInt(debugS);
        Log.warn("setting debug level to " + debugLevel);
        Log.setLevel(debugLevel);
        // Must run before WSURI is built, because SN is embedded in it.
        checkPi();
        WSURI = "wss://webcam.example/websocket/?pid=" + SN + "&finger=";
        Log.debug("URI is " + WSURI);

        String homedir = ".";
        System.setProperty("pe.pi.client.small.defaultPage", "pi.html");

        WebCamEvaluationPi app = new WebCamEvaluationPi();
        app.connect(homedir);
    }

    private class PiCertMaker extends JksCertMaker {

        PiCertMaker(String homedir) throws Exception {
            super(homedir);
        }

        @Override
        protected String makeCn() {
            Log.warn("Making a new unique certificate for " + SN + " this may take a minute...");
            // The certificate CN is built from the serial, so each board gets its own name.
            String ret = "pi" + SN + "L";
            Log.debug("cn = " + ret);
            return ret;
        }

        @Override
        protected int getLifespan() {
            // 6 * 30 = 180, in whatever unit JksCertMaker expects.
            return 6 * 30;
        }
    }

    public WebCamEvaluationPi() throws Exception {

        prefixUrl = "https://dev.webcam.example/claim.html";
        KeyFrameHolder.LOGKEYFRAMES = false;
        V4l2InAVMux avmux = new V4l2InAVMux("/dev/video0");
        screen = mkScreen();
        PiBWEProc bwSetter = new PiBWEProc(2500, 250, screen);
        avmux.pollBwe(bwSetter);
        avmux.startListeningV();
        

        // The lambda reads the screen field each time it is called.
        mapper = (l, s) -> {
            Log.info("mapping Datachannel label");
            SCTPStreamListener ret = null;

            try {
                switch (l) {
                    case "videorelay":
                        Log.debug("Creating " + l);
                        // Every videorelay channel shares the single V4l2InAVMux opened on
                        // /dev/video0.
                        ret = new AudioVideoRelayMux(s, l, screen, avmux);
                        break;
                    case "term":
                        Log.debug("Creating " + l);
                        ret = new TermEndpoint(l, s);
                        break;
                }
            } catch (Exception x) {
                Log.error("opening label " + l + " caused exception " + x.getMessage());
            }
            return ret;
        };
    }

    private void connect(String homedir) throws Exception {
        // The keystore password is set before PiCertMaker is constructed.
        PiCertMaker.setKeystorePass("evaluation");
        certMaker = new PiCertMaker(homedir);
        // The mapper returns null for any label other than "videorelay" or "term".
        connectOnce(screen, mapper, homedir, false);
    }

}
