/*
 * Stand-in for the srtplight bit helpers (outside library, not served).
 */
package com.phono.srtplight;

public final class BitUtils {

    private BitUtils() {
    }

    /**
     * Sets bit number bitno, counted from the most significant bit of data[0].
     */
    public static void setBit(byte[] data, int bitno) {
        data[bitno >> 3] |= 0x80 >>> (bitno & 7);
    }
}
