/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Host candidates only: one UDP socket on all addresses, and a candidate for each non-loopback IPv4
 * address of the machine. ICE servers are never contacted.
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCIceCandidateType;
import com.ipseorama.slice.ORTC.enums.RTCIceGathererState;
import com.ipseorama.slice.ORTC.enums.RTCIceProtocol;
import com.ipseorama.slice.ORTC.enums.RTCIceTransportState;
import com.ipseorama.slice.SingleThreadNioIceEngine;
import com.phono.srtplight.Log;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RTCIceGatherer {

    /**
     * Local candidate handler: takes the data as an Object.
     */
    @FunctionalInterface
    public interface CandidateHandler extends EventHandler {

        @Override
        void onEvent(Object o);

        @Override
        default void onEvent(RTCEventData e) {
            onEvent((Object) e);
        }
    }

    public volatile EventHandler onstatechange;
    public volatile CandidateHandler onlocalcandidate;
    private volatile RTCIceGathererState state = RTCIceGathererState.NEW;
    private RTCIceParameters local;
    SingleThreadNioIceEngine engine;
    private volatile DatagramChannel channel;
    final List<RTCIceCandidate> candidates = new ArrayList<>();
    RTCIceTransport transport;

    public void setLocalParameters(RTCIceParameters p) {
        local = p;
    }

    RTCIceParameters getLocalParameters() {
        return local;
    }

    public void setIceEngine(SingleThreadNioIceEngine e) {
        engine = e;
    }

    public RTCIceGathererState getState() {
        return state;
    }

    public void gather(RTCIceGatherOptions options) {
        engine.execute(() -> {
            try {
                channel = DatagramChannel.open(StandardProtocolFamily.INET);
                channel.bind(new InetSocketAddress(0));
                engine.register(channel, this);
                setState(RTCIceGathererState.GATHERING);
                char port = (char) ((InetSocketAddress) channel.getLocalAddress()).getPort();
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        if (ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress()) {
                            int n = candidates.size();
                            // RFC 8445 priority: host type 126, local preference falling with n, component 1
                            RTCIceCandidate c = new RTCIceCandidate("" + (n + 1), (126L << 24) + ((65535L - n) << 8) + 255,
                                    a.getHostAddress(), RTCIceProtocol.UDP, port, RTCIceCandidateType.HOST, null);
                            c.setIpVersion(4);
                            candidates.add(c);
                            fire(onlocalcandidate, c);
                        }
                    }
                }
                setState(RTCIceGathererState.COMPLETE);
            } catch (IOException x) {
                Log.error("ice gather failed: " + x);
            }
        });
    }

    /**
     * Frees the socket and stops the engine thread; the transport goes CLOSED.
     */
    public void close() {
        engine.execute(() -> {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException x) {
                Log.debug("ice close: " + x);
            }
            setState(RTCIceGathererState.CLOSED);
            if (transport != null) {
                transport.setState(RTCIceTransportState.CLOSED);
            }
            engine.stop();
        });
    }

    void send(byte[] buf, int off, int len, InetSocketAddress to) throws IOException {
        if (channel == null) {
            throw new IOException("not gathered");
        }
        channel.send(ByteBuffer.wrap(buf, off, len), to);
    }

    /**
     * Engine thread: one inbound datagram.
     */
    public void received(byte[] d, int len, InetSocketAddress from) {
        if (transport != null && len > 0) {
            transport.received(d, len, from);
        }
    }

    /**
     * Engine thread: periodic checks.
     */
    public void tick(long now) {
        if (transport != null) {
            transport.tick(now);
        }
    }

    private void setState(RTCIceGathererState s) {
        state = s;
        fire(onstatechange, s);
    }

    static void fire(EventHandler h, RTCEventData d) {
        if (h != null) {
            try {
                h.onEvent(d);
            } catch (RuntimeException x) {
                Log.warn("ice event handler threw " + x);
            }
        }
    }
}
