/*
 * Stand-in for the slice ICE library (outside library, not served).
 * One inbound RTP or RTCP datagram: its own buffer at offset 0, with the sender's address and port.
 */
package com.ipseorama.slice.ORTC;

import java.net.DatagramPacket;

public class RTCRtpPacket implements RTCEventData {

    public DatagramPacket data;

    RTCRtpPacket(DatagramPacket d) {
        data = d;
    }
}
