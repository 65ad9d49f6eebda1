/*
 * Stand-in for the slice ICE library (outside library, not served).
 * toString gives the SDP/JSON form ("host", "srflx", ...), which fromString reads back.
 */
package com.ipseorama.slice.ORTC.enums;

import java.util.Locale;

public enum RTCIceCandidateType {
    HOST, SRFLX, PRFLX, RELAY;

    public static RTCIceCandidateType fromString(String s) {
        return valueOf(s.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
