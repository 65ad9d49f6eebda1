/*
 * Implements IceConnectFace on the slice ORTC stack. The constructor makes random local ICE
 * credentials, a gatherer bound to a single-thread NIO ICE engine, a controlled RTP ICE transport,
 * a candidate transport that is paced or not per NEWPACER, and a DTLS transport. buildIce adds the
 * remote credentials, STUN options and event handlers. startCandidateTrickle then gathers, which
 * needs the options from buildIce. When gathering begins the transport starts in the role chosen
 * by offerer; on COMPLETED, DTLS starts against the far fingerprint. Remote candidates are
 * resolved on a shared five-thread pool before being added to the transport.
 */
package pe.pi.client.small;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCDtlsFingerprint;
import com.ipseorama.slice.ORTC.RTCDtlsPacket;
import com.ipseorama.slice.ORTC.RTCDtlsParameters;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidate;
import com.ipseorama.slice.ORTC.RTCIceGatherOptions;
import com.ipseorama.slice.ORTC.RTCIceGatherer;
import com.ipseorama.slice.ORTC.RTCIceParameters;
import com.ipseorama.slice.ORTC.RTCIceServer;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.enums.RTCDtlsRole;
import com.ipseorama.slice.ORTC.enums.RTCIceCandidateType;
import com.ipseorama.slice.ORTC.enums.RTCIceComponent;
import com.ipseorama.slice.ORTC.enums.RTCIceCredentialType;
import com.ipseorama.slice.ORTC.enums.RTCIceGatherPolicy;
import com.ipseorama.slice.ORTC.enums.RTCIceGathererState;
import com.ipseorama.slice.ORTC.enums.RTCIceProtocol;
import com.ipseorama.slice.ORTC.enums.RTCIceRole;
import com.ipseorama.slice.SingleThreadNioIceEngine;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.AssociationListener;

public class SliceConnect implements IceConnectFace {

    private final CertHolder cert;
    private Runnable cleanup;
    /**
     * Still its default false while the constructor runs, so the local DTLS parameters built there
     * use SERVER; later values steer only the far role picked at COMPLETED.
     */
    private boolean dtlsClient;
    private boolean offerer;
    private String farFinger;
    /**
     * Created once per connection; buildIce installs its state handler and startCandidateTrickle
     * wraps its local-candidate handler.
     */
    RTCIceGatherer gatherer;
    RTCIceGatherOptions options;
    private final SecureRandom random;
    private final String lufrag;
    private final String lupass;
    RTCIceTransport transport;
    private final SingleThreadNioIceEngine tie;
    private final BCSliceDtlsTransport dtls;
    private AssociationListener associationListener;
    private CandidateTransport cdt;

    /**
     * Read each time buildIce runs, so a change takes effect for connections whose buildIce runs
     * after it.
     */
    public static String STUNURI = "stun:203.0.113.1:3478";

    private SmallScreen screen;
    /**
     * Numbers pool threads as they are created, giving names such as "Slice-1-Exec".
     */
    private static int __threadCount = 1;

    /**
     * Read in the constructor to choose the paced candidate transport, so it must be set before a
     * SliceConnect is built.
     */
    public static boolean NEWPACER = false;

    /**
     * Shared by all instances; the five threads run the address lookups in addCandidate so DNS
     * waits stay off the caller's thread.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5,r -> { return new Thread(r , "Slice-" +__threadCount++ +"-Exec");} );

    public SliceConnect(CertHolder c, SmallScreen screen) {
        this.screen = screen;
        cert = c;
        random = new SecureRandom();
        // A random long in base 36 with any minus sign dropped, e.g. -1a2b becomes "1a2b".
        lufrag = Long.toString(random.nextLong(), 36).replace("-", "");
        // 130 random bits written in base 32, which is at most 26 characters.
        lupass = new BigInteger(130, random).toString(32).replace("-", "");
        gatherer = new RTCIceGatherer();
        tie = new SingleThreadNioIceEngine();
        // Registers the local credentials with the engine; buildIce adds the remote pair the same
        // way.
        tie.addIceCreds(lufrag,lupass);
        RTCIceParameters localParameters = new RTCIceParameters(lufrag, lupass, false);
        gatherer.setLocalParameters(localParameters);
        gatherer.setIceEngine(tie);
        // Created with the CONTROLLED role; the role used when it is started is chosen in buildIce
        // from offerer.
        transport = new RTCIceTransport(gatherer, RTCIceRole.CONTROLLED, RTCIceComponent.RTP);
        cdt = NEWPACER? new PacedCandidateTransport(transport, this) : new  CandidateTransport(transport, this);
        RTCDtlsRole r = dtlsClient ? RTCDtlsRole.CLIENT : RTCDtlsRole.SERVER;
        // The local fingerprint comes from getPrint, which yields "" when the certificate print
        // cannot be read.
        RTCDtlsFingerprint nf = new RTCDtlsFingerprint(cert.getAlgo(), getPrint());
        RTCDtlsParameters ldtlsparam = new RTCDtlsParameters(r, nf);
        dtls = new BCSliceDtlsTransport(transport, cert, ldtlsparam, this);
    }

    public Properties[] extractCryptoProps() {
        return (dtls != null) ? dtls.extractCryptoProps() : null;
    }

    @Override
    public void haveLocalCandy(boolean b) {
    }

    /**
     * Does nothing here; gathering is started by startCandidateTrickle.
     */
    @Override
    public void startIce() {

    }

    @Override
    public void setFarFingerprint(String ffp) {

        farFinger = ffp;

    }

    CandidateTransport getCDT() {
        return cdt;
    }

    AssociationListener getAssociationListener() {
        return associationListener;
    }

    boolean getOfferer() {
        return offerer;
    }

    @Override
    public void buildIce(String rufrag, String rpass) throws InterruptedException, IllegalArgumentException, IOException {
        options = new RTCIceGatherOptions();
        options.setGatherPolicy(RTCIceGatherPolicy.ALL);
        ArrayList<RTCIceServer> iceServers = new ArrayList<>();
        ArrayList<URI> u = new ArrayList<>();
        try {
            u.add(new URI(STUNURI));
        } catch (URISyntaxException ex) {
            // A malformed STUNURI is rethrown as the IllegalArgumentException this method
            // declares.
            throw new IllegalArgumentException(ex.getMessage());
        }
        String uname = null;
        String cred = null;

        RTCIceCredentialType credType = null;
        RTCIceServer e = new RTCIceServer(u, uname, cred, credType);
        iceServers.add(e);

        tie.addIceCreds(rufrag,rpass);

        options.setIceServers(iceServers);
        // Fires on every gatherer state change, but the transport is started only on GATHERING.
        // The role is CONTROLLING for the offerer and CONTROLLED otherwise.
        gatherer.onstatechange = (RTCEventData d) -> {
            Log.debug("gatherer state is now " + d.toString());
            if (gatherer.getState() == RTCIceGathererState.GATHERING) {
                RTCIceParameters remoteParameters = new RTCIceParameters(rufrag, rpass, false);
                RTCIceRole icerole = offerer ? RTCIceRole.CONTROLLING : RTCIceRole.CONTROLLED;
                Log.debug("starting transport as " + icerole);
                transport.start(gatherer, remoteParameters, icerole);
                screen.setStatus("U", "G");
            }
        };

        // Each transport state is shown as one character in the screen's "U" status slot.
        transport.onstatechange = (RTCEventData d) -> {
            Log.debug("transport state is now " + d.toString());
            switch (transport.getState()) {
                case NEW:
                    screen.setStatus("U", "N");
                    break;
                case CHECKING:
                    screen.setStatus("U", "?");
                    break;
                case CONNECTED:
                    screen.setStatus("U", "+");
                    break;
                case COMPLETED:
                    // The far side takes the opposite DTLS role: a local client means a far
                    // SERVER.
                    RTCDtlsRole r = (dtlsClient) ? RTCDtlsRole.SERVER : RTCDtlsRole.CLIENT;
                    // Uses the fingerprint from setFarFingerprint with the local certificate's
                    // algorithm, so the far fingerprint must be set before ICE completes.
                    RTCDtlsFingerprint f = new RTCDtlsFingerprint(cert.getAlgo(), farFinger);
                    RTCDtlsParameters fardtlsp = new RTCDtlsParameters(r, f);
                    dtls.start(fardtlsp);
                    screen.setStatus("U", "C");
                    break;
                case DISCONNECTED:
                    screen.setStatus("U", "D");
                    try {
                        // Any error is swallowed because DTLS may already be stopped.
                        dtls.stop();
                    } catch (Throwable t) {
                        Log.debug("problem closing dtls - possibly already gone... " + t.getMessage());
                    }
                    break;
                case FAILED:
                    screen.setStatus("U", "F");
                    break;
                case CLOSED:
                    screen.setStatus("U", "-");
                    break;
            }
        };
        transport.oncandidatepairchange = (RTCEventData d) -> {
            Log.info("selected pair is now " + d);
            screen.setStatus("U", "P");
        };

        // DTLS records arriving over ICE are queued on the candidate transport; other objects are
        // ignored.
        transport.onDtls = (obj) -> {
            if (obj instanceof RTCDtlsPacket) {
                byte[] data = ((RTCDtlsPacket) obj).data;
                cdt.enqueue(data);
            }
        };
    }

    @Override
    public String getFarFingerprint() {
        return farFinger;
    }

    @Override
    public void addCandidate(String foundation, String component, String protocol, String priority, String ip, String port, String type, String raddr, String rport) {
        RTCIceProtocol prot = RTCIceProtocol.fromString(protocol);
        long pri = Long.parseLong(priority);
        int iport = Integer.parseInt(port);
        executor.submit(() -> {
            String nip = ip;
            // Names ending in ".local" are resolved to an address first; an unresolvable name
            // drops the candidate.
            if (ip.endsWith(".local")) {
                InetAddress ad;
                try {
                    ad = InetAddress.getByName(ip);
                    nip = ad.getHostAddress();
                    Log.warn("address " + ip + " -> " + nip);
                } catch (UnknownHostException ex) {
                    Log.warn("address not known " + ip);
                    nip = null;
                }

            }

            if (nip != null) {
                try {
                    InetAddress rad = InetAddress.getByName(nip);
                    // Loopback remote addresses are dropped.
                    if (rad.isLoopbackAddress()) {
                        Log.info("remote address is loopback - ignoring " + ip);
                        nip = null;
                    }
                } catch (UnknownHostException ex) {
                    Log.error("address not valid " + ip + " " + ex.getMessage());
                    nip = null;
                }
            }

            if (nip != null) {
                RTCIceCandidateType rtype = RTCIceCandidateType.fromString(type);
                // The port is narrowed to a 16-bit char, so 50000 stays 50000 while values above
                // 65535 wrap.
                RTCIceCandidate instance = new RTCIceCandidate(foundation, pri, nip, prot, (char) iport, rtype, null);
                // Related address and port are set only when both are supplied.
                if (raddr != null && rport != null) {
                    instance.setRelatedAddress(raddr);
                    instance.setRelatedPort((char) Integer.parseInt(rport));
                }
                // Any address containing a dot is marked as IPv4.
                if (nip.contains(".")) {
                    instance.setIpVersion(4);
                }
                Log.debug("adding remote candy " + instance);
                transport.addRemoteCandidate(instance);
            }
        });
    }

    @Override
    public List getCandidates() {

        return new ArrayList();

    }

    @Override
    public String getUfrag() {
        return lufrag;
    }

    @Override
    public String getPass() {
        return lupass;
    }

    @Override
    public String getPrint() {
        // Returns "" when there is no certificate or its fingerprint cannot be read.
        String ret = "";
        if (cert != null) {
            try {
                ret = cert.getPrint();
            } catch (IOException ex) {
                Log.error("Problem with cert fingerprint");
            }
        }
        return ret;
    }

    @Override
    public void setAssociationListener(AssociationListener al) {
        associationListener = al;
    }

    @Override
    public void setDtlsClientRole(boolean b) {
        Log.debug("Setting local DTLS client role to " + b);
        dtlsClient = b;
    }

    @Override
    public boolean getDtlsClientRole() {
        Log.debug("Getting local DTLS client role of " + dtlsClient);
        return dtlsClient;
    }

    @Override
    public void setOfferer(boolean b) {
        offerer = b;
    }

    @Override
    public void setCleanup(Runnable clean) {
        cleanup = clean;
    }

    @Override
    public void startCandidateTrickle(Consumer<Object> cons) {
        EventHandler oldAct = gatherer.onlocalcandidate;
        gatherer.onlocalcandidate = (Object d) -> {
            Log.debug("local candidate " + d.toString());
            if (d instanceof RTCIceCandidate) {
                cons.accept(d);
            }
            if (oldAct != null) {
                oldAct.onEvent(d);
            }
        };

        gatherer.gather(options);
    }

    @Override
    public boolean isAssociated() {
        return dtls.isAssociated();
    }

    @Override
    public void stop() {
        gatherer.close();
    }
    
     void removeUnselectedChannels(){
        tie.removeUnselectedChannels();
    }
}
