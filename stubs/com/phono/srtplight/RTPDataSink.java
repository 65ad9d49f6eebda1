/*
 * Stand-in for the srtplight receive callback (outside library, not served).
 */
package com.phono.srtplight;

public interface RTPDataSink {

    /**
     * data is the exact-length payload, stamp the unsigned RTP timestamp, seqno the extended index.
     */
    void dataPacketReceived(byte[] data, long stamp, long seqno);
}
