/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCDtlsRole;

public class RTCDtlsParameters {

    private final RTCDtlsRole role;
    private final RTCDtlsFingerprint fingerprint;

    public RTCDtlsParameters(RTCDtlsRole role, RTCDtlsFingerprint fingerprint) {
        this.role = role;
        this.fingerprint = fingerprint;
    }

    public RTCDtlsRole getRole() {
        return role;
    }

    public RTCDtlsFingerprint getFingerprint() {
        return fingerprint;
    }
}
