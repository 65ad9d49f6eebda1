/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC;

public class RTCDtlsFingerprint {

    private final String algorithm;
    private final String value;

    public RTCDtlsFingerprint(String algorithm, String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getValue() {
        return value;
    }
}
