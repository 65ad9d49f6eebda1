package pe.pi.client.endpoints.rtmedia.util;

import com.phono.srtplight.Log;

/**
 * Receiver Estimated Maximum Bitrate, carried in a payload-specific feedback packet of format 15.
 */
public class REMB {

    public static final int FMT = 15;

    /**
     * Reads the estimate in bit/s from an FCI of 'R','E','M','B', SSRC count (8 bits), exponent (6
     * bits), mantissa (18 bits): mantissa << exponent, saturating at Long.MAX_VALUE. Returns 0 when
     * the FCI is not a REMB.
     */
    public static long getBwe(byte[] fci) {
        if (fci == null || fci.length < 8 || fci[0] != 'R' || fci[1] != 'E' || fci[2] != 'M' || fci[3] != 'B') {
            Log.warn("not a REMB fci");
            return 0;
        }
        int exp = (fci[5] & 0xff) >> 2;
        long mantissa = ((fci[5] & 3L) << 16) | ((fci[6] & 0xff) << 8) | (fci[7] & 0xff);
        return (exp >= Long.numberOfLeadingZeros(mantissa)) ? Long.MAX_VALUE : mantissa << exp;
    }
}
