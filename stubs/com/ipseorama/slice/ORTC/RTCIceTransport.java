/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Connectivity checks are STUN Binding requests carrying USERNAME and MESSAGE-INTEGRITY. The
 * controlling side checks every pair, selects the first that answers (CONNECTED) and nominates it
 * with USE-CANDIDATE; the answer to that makes it COMPLETED. The controlled side selects the pair a
 * nomination arrives on (CONNECTED, then COMPLETED). Once selected, a consent check goes out every
 * 2.5 s, and 15 s without an answer makes the transport DISCONNECTED. Inbound datagrams are sorted
 * by first byte: STUN 0-3, DTLS 20-63 to onDtls, RTP/RTCP 128-191 to onRTP.
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCIceCandidateType;
import com.ipseorama.slice.ORTC.enums.RTCIceComponent;
import com.ipseorama.slice.ORTC.enums.RTCIceProtocol;
import com.ipseorama.slice.ORTC.enums.RTCIceRole;
import com.ipseorama.slice.ORTC.enums.RTCIceTransportState;
import com.ipseorama.slice.stun.StunAttribute;
import com.ipseorama.slice.stun.StunMessage;
import com.phono.srtplight.Log;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTCIceTransport {

    static final long CONSENT = 2500;
    static final long TIMEOUT = 15000;

    public volatile EventHandler onstatechange;
    public volatile EventHandler oncandidatepairchange;
    public volatile EventHandler onDtls;
    public volatile EventHandler onRTP;
    private final RTCIceGatherer gatherer;
    private final List<RTCIceCandidatePair> pairs = new ArrayList<>(); // engine thread only
    private final SecureRandom random = new SecureRandom();
    private volatile RTCIceTransportState state = RTCIceTransportState.NEW;
    private volatile RTCIceCandidatePair selected;
    private RTCIceParameters remote;
    private RTCIceRole role;
    private long lastHeard;
    private long lastConsent;

    public RTCIceTransport(RTCIceGatherer g, RTCIceRole role, RTCIceComponent component) {
        gatherer = g;
        this.role = role;
        g.transport = this;
    }

    public void start(RTCIceGatherer g, RTCIceParameters remoteParameters, RTCIceRole r) {
        gatherer.engine.execute(() -> {
            remote = remoteParameters;
            role = r;
            setState(RTCIceTransportState.CHECKING);
        });
    }

    /**
     * Thread-safe; candidates given before start are kept. Only UDP IPv4 candidates are used.
     */
    public void addRemoteCandidate(RTCIceCandidate c) {
        gatherer.engine.execute(() -> {
            InetSocketAddress a = new InetSocketAddress(c.getIp(), c.getPort());
            if (c.getProtocol() == RTCIceProtocol.UDP && a.getAddress() instanceof Inet4Address) {
                pairFor(a, c);
            }
        });
    }

    public RTCIceTransportState getState() {
        return state;
    }

    public RTCIceCandidatePair getSelectedCandidatePair() {
        return selected;
    }

    /**
     * Sends one raw datagram (DTLS or SRTP) on the selected pair.
     */
    public void sendDtls(byte[] buf, int off, int len) throws IOException {
        RTCIceCandidatePair p = selected;
        if (p == null) {
            throw new IOException("no selected candidate pair");
        }
        gatherer.send(buf, off, len, p.addr);
    }

    void setState(RTCIceTransportState s) {
        state = s;
        RTCIceGatherer.fire(onstatechange, s);
    }

    private RTCIceCandidatePair pairFor(InetSocketAddress a, RTCIceCandidate c) {
        for (RTCIceCandidatePair p : pairs) {
            if (p.addr.equals(a)) {
                return p;
            }
        }
        if (c == null) { // a check from an address not signalled: a peer reflexive candidate
            c = new RTCIceCandidate("prflx", 0, a.getAddress().getHostAddress(), RTCIceProtocol.UDP, (char) a.getPort(), RTCIceCandidateType.PRFLX, null);
        }
        RTCIceCandidatePair p = new RTCIceCandidatePair(c, a);
        pairs.add(p);
        return p;
    }

    void tick(long now) {
        if (state == RTCIceTransportState.CHECKING && role == RTCIceRole.CONTROLLING) {
            for (RTCIceCandidatePair p : pairs) {
                check(p, false);
            }
        }
        if (state == RTCIceTransportState.CONNECTED && role == RTCIceRole.CONTROLLING) {
            check(selected, true);
        }
        if (state == RTCIceTransportState.CONNECTED || state == RTCIceTransportState.COMPLETED) {
            if (now - lastHeard > TIMEOUT) {
                setState(RTCIceTransportState.DISCONNECTED);
            } else if (state == RTCIceTransportState.COMPLETED && now - lastConsent >= CONSENT) {
                lastConsent = now;
                check(selected, false);
            }
        }
    }

    private void check(RTCIceCandidatePair p, boolean nominate) {
        p.tid = new byte[12];
        random.nextBytes(p.tid);
        StunMessage m = new StunMessage(StunMessage.BINDING_REQUEST, p.tid);
        String user = remote.ufrag + ":" + gatherer.getLocalParameters().ufrag;
        m.attributes.add(new StunAttribute(StunAttribute.USERNAME, user.getBytes(StandardCharsets.UTF_8)));
        if (nominate) {
            m.attributes.add(new StunAttribute(StunAttribute.USE_CANDIDATE, new byte[0]));
        }
        send(m, remote.ufrag, p.addr);
    }

    private void send(StunMessage m, String ufrag, InetSocketAddress to) {
        try {
            byte[] b = m.toBytes(gatherer.engine.getPass(ufrag));
            gatherer.send(b, 0, b.length, to);
        } catch (IOException | GeneralSecurityException x) {
            Log.debug("ice check to " + to + " failed: " + x);
        }
    }

    void received(byte[] d, int len, InetSocketAddress from) {
        int b = d[0] & 0xff;
        if (b < 4) {
            try {
                onStun(StunMessage.parse(d, len), from);
            } catch (GeneralSecurityException x) {
                Log.warn("ice check: " + x);
            }
        } else if (b >= 20 && b < 64) {
            RTCIceGatherer.fire(onDtls, new RTCDtlsPacket(Arrays.copyOf(d, len)));
        } else if (b >= 128 && b < 192) {
            RTCIceGatherer.fire(onRTP, new RTCRtpPacket(new DatagramPacket(Arrays.copyOf(d, len), len, from)));
        }
    }

    private void onStun(StunMessage m, InetSocketAddress from) throws GeneralSecurityException {
        if (m == null || remote == null) {
            return;
        }
        String us = gatherer.getLocalParameters().ufrag;
        if (m.type == StunMessage.BINDING_REQUEST) {
            StunAttribute u = m.get(StunAttribute.USERNAME);
            if (u == null || !new String(u.value, StandardCharsets.UTF_8).equals(us + ":" + remote.ufrag)
                    || !m.check(gatherer.engine.getPass(us))) {
                return;
            }
            send(new StunMessage(StunMessage.BINDING_SUCCESS, m.tid), us, from);
            if (role == RTCIceRole.CONTROLLED && selected == null && m.get(StunAttribute.USE_CANDIDATE) != null) {
                select(pairFor(from, null));
                setState(RTCIceTransportState.COMPLETED);
            }
        } else if (m.type == StunMessage.BINDING_SUCCESS && m.check(gatherer.engine.getPass(remote.ufrag))) {
            for (RTCIceCandidatePair p : pairs) {
                if (Arrays.equals(p.tid, m.tid)) {
                    if (p == selected) {
                        lastHeard = System.currentTimeMillis();
                        if (state == RTCIceTransportState.CONNECTED) {
                            setState(RTCIceTransportState.COMPLETED);
                        }
                    } else if (state == RTCIceTransportState.CHECKING) {
                        select(p);
                        check(p, true);
                    }
                    return;
                }
            }
        }
    }

    private void select(RTCIceCandidatePair p) {
        p.local = localFor(p.addr);
        selected = p;
        lastHeard = lastConsent = System.currentTimeMillis();
        setState(RTCIceTransportState.CONNECTED);
        RTCIceGatherer.fire(oncandidatepairchange, p);
    }

    /**
     * The local candidate whose address the machine sends from to reach a.
     */
    private RTCIceCandidate localFor(InetSocketAddress a) {
        String ip = null;
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(a);
            ip = s.getLocalAddress().getHostAddress();
        } catch (IOException x) {
            Log.debug("no route to " + a);
        }
        for (RTCIceCandidate c : gatherer.candidates) {
            if (c.getIp().equals(ip)) {
                return c;
            }
        }
        return gatherer.candidates.isEmpty() ? null : gatherer.candidates.get(0);
    }
}
