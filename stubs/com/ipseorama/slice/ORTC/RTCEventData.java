/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Marker for the data handed to an EventHandler.
 */
package com.ipseorama.slice.ORTC;

public interface RTCEventData {
}
