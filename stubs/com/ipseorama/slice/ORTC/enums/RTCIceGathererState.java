/*
 * Stand-in for the slice ICE library (outside library, not served).
 * A state is also the event data of the gatherer's onstatechange.
 */
package com.ipseorama.slice.ORTC.enums;

import com.ipseorama.slice.ORTC.RTCEventData;

public enum RTCIceGathererState implements RTCEventData {
    NEW, GATHERING, COMPLETE, CLOSED
}
