/*
 * Stand-in for the message layer's packet helpers (outside library, not served).
 */
package pe.pi.sctp4j.sctp.messages;

public class Packet {

    /**
     * Lower case hex, no separators.
     */
    public static String getHex(byte[] b) {
        StringBuilder ret = new StringBuilder(b.length * 2);
        for (byte x : b) {
            ret.append(String.format("%02x", x & 0xff));
        }
        return ret.toString();
    }
}
