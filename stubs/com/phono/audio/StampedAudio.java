/*
 * Stand-in for the phono audio library's frame holder (outside library, not served).
 * An encoded frame and its stamp in milliseconds.
 */
package com.phono.audio;

public class StampedAudio {

    private byte[] data;
    private long stamp;

    public long getStamp() {
        return stamp;
    }

    public byte[] getData() {
        return data;
    }

    public void setStampAndBytes(byte[] d, int off, int len, int stampMs) {
        data = new byte[len];
        System.arraycopy(d, off, data, 0, len);
        stamp = stampMs;
    }
}
