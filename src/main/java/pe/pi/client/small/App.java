/*
 * Sets up rendezvous connections for a small device client. Each connect method runs on a new
 * thread. It obtains a JksCertMaker, builds the websocket URI from the base URI plus the local
 * fingerprint, builds an RDVSocket through mkSocket, applies the label mapper and the optional
 * prefixUrl, and calls makeWs. mkSocket wraps the socket's own association listener so that
 * association events reach both that listener and an optional caller listener. mkScreen picks the
 * first display that initializes, and the Java version check only warns.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.util.function.BiFunction;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.small.screen.BoneSerialLCD;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.EpdScreen;
import pe.pi.client.small.screen.Qart;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.client.small.screen.SwingScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class App {

    /**
     * When non-null, it is handed to every new socket through setPrefixUrl before makeWs, so it
     * must be set before a connect method's thread reaches that step.
     */
    public static String prefixUrl = null;
    /**
     * Takes precedence over the pi.pe.client.wsuri property in getBaseUri; mkURI appends the
     * fingerprint directly to it.
     */
    public static String WSURI = null;
    /**
     * Used only by connectOnce: created on the first run from that call's homeDir and reused
     * afterwards, so a later homeDir is ignored; connectOnceToFriend and connectToPair build their
     * own maker.
     */
    protected static JksCertMaker certMaker;

    /**
     * Compares the dot-separated part of java.version with 11.0.0 one segment at a time and stops
     * at the first segment that differs. For example "1.8.0_292" gives "1.8.0", whose first
     * segment 1 is below 11, so the result is false; "17.0.2" returns true at 17; "11.0.2" matches
     * 11 and 0, then returns true at 2.
     */
    static boolean isGTJDK11() {
        boolean ret = false;
        String jv = System.getProperty("java.version", "unknown");
        Log.debug("jvm version " + jv);
        // Splitting on the underscore drops an update suffix such as "_292" before the dot split.
        String bits[] = jv.split("_");
        if (bits.length < 1) {
            Log.error("No jvm version number in" + jv + " quitting..");
            System.exit(1);
        }
        Log.debug("java version bits[0] " + bits[0]);
        String vn[] = bits[0].split("\\.");
        Log.debug("java version vn.length" + vn.length);
        int target[] = {11, 0, 0};
        for (int i = 0; i < vn.length; i++) {
            // Non-digits are removed so that a segment such as "17-ea" parses as 17.
            String num = stripAlpha(vn[i]);
            Log.debug("jvm version segment " + num);
            int v = Integer.parseInt(num);
            if (v < target[i]) {
                ret = false;
                break;
            }
            if (v > target[i]) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns WSURI when it is set, else the system property pi.pe.client.wsuri, otherwise the
     * default rendezvous address. An old JVM only logs
     * a warning and does not stop startup.
     */
    public static String getBaseUri() {
        String baseUri = WSURI;
        boolean eleven = App.isGTJDK11();
        if (!eleven) {
            Log.warn("This |pipe| version is only supported on JDK 11 or higher");
        }
        if (baseUri == null) {
            baseUri = System.getProperty("pi.pe.client.wsuri", "wss://rendezvous.example/websocket/?finger=");
        }
        return baseUri;
    }

    /**
     * Shortest form: the ownership flag is passed through (ownedfile true) and no caller listener
     * is attached.
     */
    public static RDVSocket mkSocket(JksCertHolder c, SmallScreen ss) throws Exception {
        return mkSocket(c, ss, true);
    }

    /**
     * Same as the four-argument form, with no caller listener.
     */
    public static RDVSocket mkSocket(JksCertHolder c, SmallScreen ss, final boolean ownedfile) throws Exception {
        return mkSocket(c, ss, ownedfile, null);
    }

    /**
     * Returns an anonymous RDVSocket with three overrides. mkIce ignores the port and wraps a
     * SliceConnect built from the same cert holder and screen in a SliceConnectJSON. setOwned
     * reaches the superclass only when ownedfile is true and otherwise just logs.
     * mkAssociationListener wraps the superclass listener. The connect methods pass homeDir ==
     * null as ownedfile, so a run with an explicit home directory only logs ownership changes.
     */
    public static RDVSocket mkSocket(JksCertHolder c, SmallScreen ss, final boolean ownedfile, AssociationListener onAss) throws Exception {
        return new RDVSocket(ss, c) {

            @Override
            public IceConnectJSON mkIce(int port) throws Exception {
                IceConnectFace f = new SliceConnect(c, ss);
                return new SliceConnectJSON(f);
            }

            @Override
            protected void setOwned(boolean v) {
                if (ownedfile) {
                    super.setOwned(v);
                } else {
                    Log.debug("Setting 'owned' to " + v);
                }
            }

            @Override
            public AssociationListener mkAssociationListener(IceConnectJSON ic) {

                // Null when the ICE object is some other IceConnectJSON; in that case an
                // ICEAssociationListener gets the plain one-argument onAssociated instead.
                SliceConnectJSON ice = ic instanceof SliceConnectJSON ? (SliceConnectJSON) ic : null;
                AssociationListener real = super.mkAssociationListener(ic);
                return new PermittedAssociationListener() {
                    @Override
                    public void onAssociated(Association a) {
                        // The socket's own listener sees each event first, so onAss runs after the
                        // default handling, and an exception from real means onAss is not called.
                        real.onAssociated(a);
                        if (onAss != null) {
                            if ((onAss instanceof ICEAssociationListener) && (ice != null)) {
                                ((ICEAssociationListener) onAss).onAssociated(a, ice);
                            } else {
                                onAss.onAssociated(a);
                            }
                        }
                    }

                    @Override
                    public void onDisAssociated(Association a) {
                        real.onDisAssociated(a);
                        if (onAss != null) {
                            onAss.onDisAssociated(a);
                        }
                    }

                    // Stream events go to the socket's listener only; onAss never sees them.
                    @Override
                    public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                        real.onDCEPStream(s, label, type);
                    }

                    @Override
                    public void onRawStream(SCTPStream s) {
                        real.onRawStream(s);
                    }

                    // Certificate calls reach real only when it is a PermittedAssociationListener
                    // and are dropped otherwise; onAss does not receive them.
                    @Override
                    public void verifiedFarCert(TlsCertificate cs) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).verifiedFarCert(cs);
                        }
                    }

                    @Override
                    public void setCert(CertHolder cert) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).setCert(cert);
                        }
                    }

                    @Override
                    public void setFarFinger(String farFingerprint) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).setFarFinger(farFingerprint);
                        }
                        // The far fingerprint is the one value that is also copied to onAss, when
                        // onAss is a PermittedAssociationListener.
                        if (onAss instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) onAss).setFarFinger(farFingerprint);
                        }
                    }
                };
            }
        };
    }


    /**
     * Form of connectOnce with no caller association listener.
     */
    public static void connectOnce(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, boolean remove) throws Exception {
        connectOnce(ss, mapper, homeDir, remove, null);
    }

    /**
     * Runs on a new thread with a fresh JksCertMaker for homeDir rather than the shared certMaker.
     * fid is hex without separators; a colon-separated copy is checked against stored prints,
     * while connectTo is given the original fid. Errors are logged inside the thread and never
     * reach the caller.
     */
    public static void connectOnceToFriend(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir,
            AssociationListener onAss, String fid) throws Exception {
        Runnable r = () -> {
            try {
                JksCertMaker c = new JksCertMaker(homeDir);
                String u = mkURI(c);
                RDVSocket socket = mkSocket(c, ss, homeDir == null, onAss);
                socket.setFunMapper(mapper);
                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                if (fid != null) {
                    StringBuffer cfid = new StringBuffer();
                    // Each pair of characters is copied with a colon after it, and the final colon
                    // is cut by the substring below, so "a1b2c3" becomes "a1:b2:c3"; with an odd
                    // length the last character is dropped.
                    for (int i = 0; i < (fid.length() / 2); i++) {
                        int j = i * 2;
                        String h = fid.substring(j, j + 2);
                        cfid.append(h);
                        cfid.append(":");
                    }
                    String lfid = cfid.substring(0, cfid.length() - 1).toString();

                    Log.debug("Have request to call buddy : " + fid);
                    // Calls happen only when a master is registered, and the friend and master
                    // checks are separate, each calling connectTo on its own match.
                    if (c.hasMaster()) {
                        if (c.isAFriendPrint(lfid)) {
                            Log.debug("calling a friend " + fid);
                            socket.connectTo(fid);
                        } else {
                            Log.debug("not calling unfriend " + lfid);
                        }
                        if (c.isMaster(lfid)) {
                            Log.debug("calling master " + fid);
                            socket.connectTo(fid);
                        } else {
                            Log.debug("not calling unmaster " + lfid);
                        }
                    } else {
                        Log.debug("No master so not calling " + lfid);
                    }
                } else {
                    Log.debug("No buddy so not calling " + fid);
                }
                // The websocket is opened whether or not connectTo was called, so the socket still
                // connects to the rendezvous URI when no call is made.
                makeWs(u, socket);

            } catch (Exception ex) {
                Log.error("ConnectOnce failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();
    }

    /**
     * Like connectOnceToFriend, but with no friend or master check: fid goes to connectTo
     * unchanged before makeWs, and a null fid just skips the call.
     */
    public static void connectToPair(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir,
            AssociationListener onAss, String fid) throws Exception {
        Runnable r = () -> {
            try {
                JksCertMaker c = new JksCertMaker(homeDir);
                String u = mkURI(c);
                RDVSocket socket = mkSocket(c, ss, homeDir == null, onAss);
                socket.setFunMapper(mapper);
                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                if (fid != null) {
                    Log.debug("Have request to call pair : " + fid);
                    socket.connectTo(fid);
                } else {
                    Log.debug("No buddy so not calling " + fid);
                }
                makeWs(u, socket);
            } catch (Exception ex) {
                Log.error("connectAndProxy failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();
    }

    /**
     * Runs on a new thread using the shared certMaker. When remove is set and a master is present,
     * the master certificate is removed under the "master" name before the URI and socket are
     * built.
     */
    public static void connectOnce(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, boolean remove, AssociationListener onAss) throws Exception {

        Runnable r = () -> {
            try {
                if (certMaker == null) {
                    certMaker = new JksCertMaker(homeDir);
                }
                if (remove && certMaker.hasMaster()) {
                    TlsCertificate master = certMaker.getMasterCert();
                    certMaker.removeFriendCert("master", master);
                }
                String u = mkURI(certMaker);
                RDVSocket socket = mkSocket(certMaker, ss, homeDir == null, onAss);
                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                socket.setFunMapper(mapper);
                makeWs(u, socket);

            } catch (Exception ex) {
                Log.error("ConnectOnce failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();
    }

    /**
     * Tries displays in a fixed order and returns the first that initializes: SwingScreen when not
     * headless, then EpdScreen, then BoneSerialLCD, and finally DummyScreen, so the result is
     * never null. Throwable is caught around the two hardware screens so that a missing library or
     * device falls through to the next choice; SwingScreen init is not guarded.
     */
    public static SmallScreen mkScreen() {
        SmallScreen ss = null;
        if (!SwingScreen.headless()) {
            ss = new SwingScreen();
            ss.init();
        }
        if (ss == null) {
            try {
                ss = new EpdScreen();
                ss.init();
            } catch (Throwable e) {
                ss = null;
            }

        }
        if (ss == null) {
            try {
                ss = new BoneSerialLCD();
                ss.init();
            } catch (Throwable e) {
                ss = null;
            }
        }
        if (ss == null) {
            ss = new DummyScreen();
        }
        Log.debug("made screen of type " + ss.getClass().getName());
        return ss;
    }

    /**
     * The local fingerprint is appended directly to the base, so with the default base it becomes
     * the value of the finger query parameter.
     */
    static String mkURI(CertHolder c) throws IOException {
        String baseuri = getBaseUri();
        String myfinger = c.getPrint(false);
        return baseuri.concat(myfinger);
    }

    /**
     * Acts only when the pi.pe.client.logo property is set; otherwise the Qart logo is left
     * unchanged.
     */
    protected static void checkLogo() {
        String logoname = System.getProperty("pi.pe.client.logo");
        if (logoname != null) {
            Qart.setLogo(logoname);
        }
    }

    /**
     * Keeps only digit characters, so "0-ea" becomes "0" and "ea" becomes an empty string.
     */
    protected static String stripAlpha(String s) {
        StringBuffer ret = new StringBuffer();
        for (int p = 0; p < s.length(); p++) {
            char c = s.charAt(p);
            if (Character.isDigit(c)) {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * Null until connectOnce's thread has created it; the other connect methods do not set it.
     */
    public static JksCertMaker getCertMaker() {
        return certMaker;
    }

    /**
     * Every connect method opens its websocket through this one point.
     */
    protected static void makeWs(String destUri, RDVSocket socket) throws Exception {
        socket.makeWs(destUri);
    }

}
