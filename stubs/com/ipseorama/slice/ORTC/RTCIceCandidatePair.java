/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC;

import java.net.InetSocketAddress;

public class RTCIceCandidatePair implements RTCEventData {

    RTCIceCandidate local;
    final RTCIceCandidate remote;
    final InetSocketAddress addr;
    byte[] tid; // transaction id of the last check sent on this pair

    RTCIceCandidatePair(RTCIceCandidate remote, InetSocketAddress addr) {
        this.remote = remote;
        this.addr = addr;
    }

    public RTCIceCandidate getLocal() {
        return local;
    }

    public RTCIceCandidate getRemote() {
        return remote;
    }

    @Override
    public String toString() {
        return (local == null ? "?" : local.getIp() + ":" + (int) local.getPort()) + " -> " + addr;
    }
}
