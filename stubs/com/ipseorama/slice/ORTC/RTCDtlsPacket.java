/*
 * Stand-in for the slice ICE library (outside library, not served).
 * One inbound DTLS datagram, in its own array.
 */
package com.ipseorama.slice.ORTC;

public class RTCDtlsPacket implements RTCEventData {

    public byte[] data;

    RTCDtlsPacket(byte[] d) {
        data = d;
    }
}
