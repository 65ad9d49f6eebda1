/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Used as a type only: TCP candidates are not used.
 */
package com.ipseorama.slice.ORTC.enums;

public enum RTCIceTcpCandidateType {
}
