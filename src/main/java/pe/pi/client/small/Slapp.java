/*
 * Starts the small client. It sets the log level, builds the screen and a certificate, and
 * registers a mapper that turns an incoming data-channel label into the endpoint listener for its
 * SCTP stream. It then opens the websocket to the base URI plus the certificate fingerprint and
 * parks the main thread. The mapper is handed to the socket only after certMaker is assigned, so
 * the "iphonetempfriend" case sees the new certificate. Any Throwable during setup is logged and
 * main returns.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.security.Security;
import java.util.function.BiFunction;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.device.endpoints.core.IphoneTemp;
import pe.pi.client.endpoints.cam.JpegDirCameraEndpoint;
import pe.pi.client.endpoints.cam.JpegPipeCameraEndpoint;
import pe.pi.client.endpoints.cam.Sumo;
import pe.pi.client.endpoints.proxy.HttpProxyEndpoint;
import pe.pi.client.endpoints.proxy.OpenPixelControlEndPoint;
import pe.pi.client.endpoints.proxy.StarwayEndpoint;
import pe.pi.client.endpoints.proxy.TCPOutboundEndpoint;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.proxy.WebsocketEndpoint;
import pe.pi.client.endpoints.rtmedia.AlsaSrtp;
import pe.pi.client.endpoints.rtmedia.AudioRelay;
import pe.pi.client.endpoints.rtmedia.AudioSrtp;
import pe.pi.client.endpoints.rtmedia.Rawdio;
import pe.pi.client.endpoints.rtmedia.VideoRelay;
import pe.pi.client.endpoints.rtmedia.gstH264;
import pe.pi.client.small.screen.ScreenEndPoint;
import pe.pi.client.small.screen.SlideEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.client.small.screen.SwingScreen;
import pe.pi.clients.endpoints.sensor.LedEndPoint;
import pe.pi.clients.endpoints.sensor.PwmEndPoint;
import pe.pi.clients.endpoints.sensor.VoltEndPoint;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class Slapp extends App {
    public static void main(String[] args) {
        // A fixed level is set first so the message below is logged under it; the configured level
        // replaces it two lines later.
        Log.setLevel(4);
        String debugS = System.getProperty("pi.pe.client.debug", "2");
        // The property defaults to "2"; a non-numeric value throws NumberFormatException here,
        // before any screen or socket exists.
        int debugLevel = Integer.parseInt(debugS);
        Log.debug("setting debug level to " + debugLevel);
        Log.setLevel(debugLevel);

        String baseUri = getBaseUri();
        // The first command-line argument becomes the prefix URL, which is applied to the socket
        // only when non-null.
        if (args.length > 0) {
            prefixUrl = args[0];            
        }
        checkLogo();
        SmallScreen ss = mkScreen();
        RDVSocket socket = null;
        String myfinger = "";

        // Registers the Bouncy Castle JCE provider before the certificate maker and any DTLS work
        // need it.
        Security.insertProviderAt(new BouncyCastleProvider(), 0);

        // Given a channel label and its stream, returns the listener to attach, or null when the
        // label is unknown or its endpoint constructor throws.
        BiFunction<String, SCTPStream, SCTPStreamListener> labelMapper = (lab, s) -> {
            SCTPStreamListener ret = null;
            Log.verb("in func mapper " + lab);
            switch (lab) {
                // Analog inputs AIN0 to AIN6 map to voltage endpoints; a constructor failure is
                // logged and null is returned.
                case "AIN0":
                case "AIN1":
                case "AIN2":
                case "AIN3":
                case "AIN4":
                case "AIN5":
                case "AIN6":
                    try {
                        ret = new VoltEndPoint(s, lab, ss);
                    } catch (Exception iox) {
                        Log.error("couldnt open"+lab);
                    }
                    break;
                case "gpio17":
                case "gpio22":
                case "gpio23":
                case "GPIO60":
                    ret = new LedEndPoint(s, lab, ss);
                    break;
                case "pwm0":
                case "pwm1":
                case "pwm2":
                case "pwm3":
                case "pwm4":
                    ret = new PwmEndPoint(s, lab);
                    break;
                // Only these two exact host:port targets are matched; any other "opc:" label
                // reaches default and yields null.
                case "opc:127.0.0.1:7890":
                case "opc:192.67.4.18:7890":
                    ret = new OpenPixelControlEndPoint(s, lab, ss);
                    break;
                case "alsa":
                    try {                       
                        Log.debug("Creating " + lab);
                        ret = new AlsaSrtp(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;                    
                case "audio":
                    try {                       
                        Log.debug("Creating " + lab);
                        ret = new AudioSrtp(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "rtpmic":
                    try {
                        Log.debug("Creating " + lab);
                        ret = new AudioRelay(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                 case "videorelay":
                    try {
                        Log.debug("Creating " + lab);
                        ret = new VideoRelay(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "gstH264":
                    try {
                        Log.debug("Creating " + lab);
                        ret = new gstH264(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "pics":
                    try {
                        Log.debug("Creating " + lab);
                        ret = new JpegDirCameraEndpoint(s, lab, ss);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "camera":
                    ret = new JpegPipeCameraEndpoint(s, lab, ss);
                    break;
                // A "screen" label gets a ScreenEndPoint only on a SwingScreen, because the break
                // sits inside the if.
                case "screen":
                    if (ss instanceof SwingScreen) {
                        ret = new ScreenEndPoint(s, lab, ss);
                        break;
                    }
                    // without a swing screen, fall back to the fake rfid endpoint
                case "fakerfid":
                    ret = new StarwayEndpoint(s, lab, ss);
                    break;
                case "https://pi.pe/":
                case "http://localhost:8181/":
                case "http://localhost:8080/":
                    try {
                        ret = new HttpProxyEndpoint(s, lab, ss);
                    } catch (Exception ex) {
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "ws://localhost:8181/websocket":
                case "ws://localhost:8181/websocket_api":
                case "ws://localhost:8181/bin_ws":
                    try {
                        ret = new WebsocketEndpoint(lab, s);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                // TCP targets use the form "tcp/host/port", and only these two are accepted.
                case "tcp/192.67.4.170/9000":
                case "tcp/127.0.0.1/9000":
                    ret = new TCPOutboundEndpoint(lab, s);
                    break;
                case "term":
                    ret = new TermEndpoint(lab, s);
                    break;
                case "Sumo":
                    ret =new Sumo(lab, s,ss);
                    break;
                case "slide":
                    ret = new SlideEndpoint(s,lab,ss);
                    break;
                case "Rawdio":
                    try {                   
                        ret = new Rawdio(lab, s);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error("can't instanciate " + lab);
                    }
                    break;
                case "iphonetempfriend":
                    // certMaker is the static certificate maker assigned in the try block below,
                    // before the mapper is registered with the socket.
                    ret = new IphoneTemp(s, ss, certMaker);
                    break;
                // An unknown label leaves ret null; the debug line below logs "null" for it.
                default:
                    break;
            }
            Log.debug("func mapper resulting stream was  " + ((ret == null) ? "null" : ret.getClass().getCanonicalName()));
            return ret;
        };

        String destUri = "";

        try {
            certMaker = new JksCertMaker();
            // The local fingerprint is appended to the base URI, giving a per-device destination.
            myfinger = certMaker.getPrint(false);
            destUri = baseUri.concat(myfinger);
            Log.debug("my finger is :" + myfinger);
            socket = mkSocket(certMaker,ss);
            if (prefixUrl != null) {
                socket.setPrefixUrl(prefixUrl);
            }

            socket.setFunMapper(labelMapper);
            // Bluetooth pairing is attempted only when the socket reports characteristics.
            String[] btc = socket.getBTchars();
            if (btc != null) {
                BTPairing.tryToPair(btc);
            }

            // After the websocket is set up, the main thread loops forever in 60-second sleeps. An
            // interrupt is only logged and the loop continues, so main never returns from here.
            makeWs(destUri, socket);
            for (;;) {
                try {
                    Log.verb("Main thread napping for a moment");
                    Thread.sleep(60000);
                } catch (InterruptedException ex) {
                    Log.error("Eeek - sleep was interrupted.");
                }
            }
        } catch (Throwable ex) {
            Log.error("Problems with websocket " + ex.toString());
        }

    }
    
}
