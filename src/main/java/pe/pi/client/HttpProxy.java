/*
 * Runs a client with no display: a SmallScreen that only logs, rendezvous settings written into
 * App and RDVSocket, and a mapper that turns each incoming data-channel label into a stream
 * listener. HTTP endpoints get one shared cookie store, and the plain HTTP endpoint logs in before
 * it is handed back. Classes listed in preloads are loaded before App.connectOnce starts the
 * connection with the screen and mapper. main then sleeps in a loop that ends only once done
 * becomes true.
 */
package pe.pi.client;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import java.security.SecureRandom;
import java.util.function.BiFunction;

import javax.json.JsonObject;

import pe.pi.client.endpoints.proxy.HttpProxyEndpoint;
import pe.pi.client.endpoints.proxy.HttpProxyMangleEndpoint;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.proxy.WebsocketEndpoint;
import pe.pi.client.small.App;
import pe.pi.client.small.RDVSocket;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.BodyRewriter;

public class HttpProxy {

    public static void main(String[] args) throws Exception {

        Log.setLevel(3);
        System.setProperty("pe.pi.client.small.defaultPage", "iiindex.html?target=/&rdc=http://192.168.1.1/");
        SecureRandom rand = new SecureRandom();
        // Gives 64 random bits as unsigned hex with leading zeros dropped, so a negative long
        // always yields 16 digits and a small one fewer; it becomes the Session cookie value for
        // the login below.
        String session = Long.toHexString(rand.nextLong());

        String homedir = ".";
        // Stands in for a real screen: every callback only writes to the log, so the QR content
        // and messages are visible there.
        SmallScreen screen = new SmallScreen() {

            @Override
            public void init() throws UnsupportedOperationException {
                Log.debug("inited screen");
            }

            @Override
            public void clearScreen() {
                Log.debug("Clear screen");
            }

            @Override
            public void drawQr(String finger) {
                Log.info("Qr would contain " + finger);
            }

            @Override
            public void showMessage(String message) {
                Log.info("Message ->" + message);
            }

            @Override
            public void setStatus(String s, String v) {
                Log.info("Status [" + s + "]=" + v);
            }

        };

        App.prefixUrl = "https://dev.rendezvous.example/claim.html";
        App.WSURI = "ws://rendezvous.example/websocket/?finger=";
        RDVSocket.reTryTime = 90000;

        // The same store object goes to both HTTP endpoints so they use one set of cookies.
        Object sharedCookies = HttpProxyMangleEndpoint.makeCookieStore();
        // Called with a label and its SCTP stream; returns null for any label not matched below,
        // or when building the endpoint throws, because the exception is only logged.
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper
                = (l, s) -> {
                    Log.info("mapping Datachannel label");
                    SCTPStreamListener ret = null;
                    try {
                        switch (l) {
                            case "http://192.168.1.1/": {
                                Log.warn("Creating " + l);
                                HttpProxyEndpoint proxy = new HttpProxyEndpoint(s, "http://192.168.1.1", screen);
                                proxy.setSharedCookieStore(sharedCookies);

                                // The login is posted before the endpoint is returned; a null
                                // reply or one without a body field is ignored, and the body is
                                // Base64 text decoded only for logging.
                                JsonObject rep = proxy.prePost("/api/login", "{\"username\":\"USERNAME\", \"password\":\"PASSWORD\"}", "application/json;charset=UTF-8", "Session=" + session);
                                if (rep != null) {
                                    if (rep.containsKey("body")) {
                                        String body = rep.getString("body");
                                        Log.info(" reply " + new String(Base64Coder.decode(body)));
                                    }
                                }
                                ret = proxy;
                            }
                            break;
                            case "http://192.168.1.1:8080/": {
                                Log.warn("Creating " + l);
                                HttpProxyMangleEndpoint proxy8080 = new HttpProxyMangleEndpoint(s, "http://192.168.1.1:8080", screen);
                                proxy8080.setSharedCookieStore(sharedCookies);
                                // Besides the shared cookies, this endpoint is set to inherit the
                                // session.
                                proxy8080.setInheritSession(true);
                                // The replacement text names the same websocket URL that a later
                                // case maps to a WebsocketEndpoint.
                                proxy8080.addRewriter(new BodyRewriter("http://192.168.1.1:8080/red/main.min.js", "new WebSocket(path)", "PipeWs.webSocketProxy(\"ws://192.168.1.1:8080/comms\")", "/innerpipe.js"));
                                ret = proxy8080;
                            }
                            break;
                            case "ws://192.168.1.1:8080/comms":
                                Log.debug("Creating " + l);
                                ret = new WebsocketEndpoint(l, s);
                                break;
                            case "term":
                                Log.warn("Creating " + l);
                                ret = new TermEndpoint(l, s);
                                break;
                        }
                    } catch (Exception x) {
                        Log.error("opening label " + l + " caused exception " + x.getMessage());
                    }
                    return ret;
                };
        // Class.forName loads and initializes each class now; a missing one throws
        // ClassNotFoundException out of main before any connection is made.
        for (String c : preloads) {
            Class<?> cl = Class.forName(c);
            Log.info("preloaded " + cl.getName());
        }
        App.connectOnce(screen, mapper, homedir, false);
        while (!done) {
            Thread.sleep(100000);
        }
    }
    private static boolean done = false;

    /**
     * Fully qualified names of the classes loaded in main before connecting.
     */
    final static String[] preloads = new String[]{
        "org.bouncycastle.tls.DTLSHandshakeRetransmit",
        "org.bouncycastle.tls.TlsServerCertificate",
        "com.ipseorama.slice.ORTC.RTCIceCandidatePair",
        "com.ipseorama.slice.ORTC.RTCIceTransport",
        "com.ipseorama.slice.stun.StunAttribute",
        "pe.pi.sctp4j.sctp.small.BlockingSCTPStream"
    };
}
