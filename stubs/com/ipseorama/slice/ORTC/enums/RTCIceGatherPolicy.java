/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Only host candidates are gathered, whatever the policy.
 */
package com.ipseorama.slice.ORTC.enums;

public enum RTCIceGatherPolicy {
    ALL
}
