/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCIceCandidateType;
import com.ipseorama.slice.ORTC.enums.RTCIceProtocol;
import com.ipseorama.slice.ORTC.enums.RTCIceTcpCandidateType;

public class RTCIceCandidate implements RTCEventData {

    private final String foundation;
    private final long priority;
    private final String ip;
    private final RTCIceProtocol protocol;
    private final char port;
    private final RTCIceCandidateType type;
    private String relatedAddress;
    private char relatedPort;
    private int ipVersion;

    public RTCIceCandidate(String foundation, long priority, String ip, RTCIceProtocol protocol, char port, RTCIceCandidateType type, RTCIceTcpCandidateType tcpType) {
        this.foundation = foundation;
        this.priority = priority;
        this.ip = ip;
        this.protocol = protocol;
        this.port = port;
        this.type = type;
    }

    public String getFoundation() {
        return foundation;
    }

    public long getPriority() {
        return priority;
    }

    public String getIp() {
        return ip;
    }

    public RTCIceProtocol getProtocol() {
        return protocol;
    }

    public char getPort() {
        return port;
    }

    public RTCIceCandidateType getType() {
        return type;
    }

    public String getRelatedAddress() {
        return relatedAddress;
    }

    public void setRelatedAddress(String a) {
        relatedAddress = a;
    }

    public char getRelatedPort() {
        return relatedPort;
    }

    public void setRelatedPort(char p) {
        relatedPort = p;
    }

    public void setIpVersion(int v) {
        ipVersion = v;
    }

    @Override
    public String toString() {
        return "candidate " + foundation + " " + protocol + " " + priority + " " + ip + " " + (int) port + " typ " + type
                + (relatedAddress == null ? "" : " raddr " + relatedAddress + " rport " + (int) relatedPort) + " ipv" + ipVersion;
    }
}
