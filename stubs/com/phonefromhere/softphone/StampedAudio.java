/*
 * Stand-in for the phonefromhere IAX softphone's audio buffer (outside library, not served).
 */
package com.phonefromhere.softphone;

/**
 * One frame of encoded audio and its stamp in milliseconds.
 */
public class StampedAudio {

    private byte[] data = new byte[0];
    private int stamp;

    public void setStampAndBytes(byte[] buf, int off, int len, int stamp) {
        data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
        this.stamp = stamp;
    }

    public byte[] copyData() {
        return data.clone();
    }

    public int getStamp() {
        return stamp;
    }
}
