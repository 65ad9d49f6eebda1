package pe.pi.util;

public class Hexer {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper case hex digits per byte, no separators.
     */
    public static String getHex(byte[] b) {
        StringBuilder ret = new StringBuilder(b.length * 2);
        for (byte v : b) {
            ret.append(DIGITS[(v >> 4) & 0xf]).append(DIGITS[v & 0xf]);
        }
        return ret.toString();
    }
}
