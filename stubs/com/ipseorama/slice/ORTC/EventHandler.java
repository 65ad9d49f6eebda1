/*
 * Stand-in for the slice ICE library (outside library, not served).
 */
package com.ipseorama.slice.ORTC;

@FunctionalInterface
public interface EventHandler {

    void onEvent(RTCEventData e);

    /**
     * Lets a caller holding the data as an Object pass it on.
     */
    default void onEvent(Object o) {
        if (o instanceof RTCEventData) {
            onEvent((RTCEventData) o);
        }
    }
}
