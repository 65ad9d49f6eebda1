/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC.enums;

public enum RTCIceRole {
    CONTROLLING, CONTROLLED
}
