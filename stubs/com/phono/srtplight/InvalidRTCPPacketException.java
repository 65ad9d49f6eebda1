/*
 * Stand-in for the srtplight RTCP parse error (outside library, not served).
 */
package com.phono.srtplight;

public class InvalidRTCPPacketException extends Exception {

    public InvalidRTCPPacketException(String message) {
        super(message);
    }
}
