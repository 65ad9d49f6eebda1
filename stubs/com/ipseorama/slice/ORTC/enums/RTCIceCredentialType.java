/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Used as a type only; the ICE servers it would describe are never contacted.
 */
package com.ipseorama.slice.ORTC.enums;

public enum RTCIceCredentialType {
}
