/*
 * Stand-in for the slice ICE library (outside library, not served).
 * One STUN attribute (RFC 5389 type-length-value, padded to 4 bytes).
 */
package com.ipseorama.slice.stun;

import java.nio.ByteBuffer;

public class StunAttribute {

    public static final int USERNAME = 0x0006;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int USE_CANDIDATE = 0x0025;

    public final int type;
    public final byte[] value;

    public StunAttribute(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    void put(ByteBuffer b) {
        b.putShort((short) type).putShort((short) value.length).put(value);
        b.position((b.position() + 3) & ~3);
    }

    static StunAttribute get(ByteBuffer b) {
        int t = b.getShort() & 0xffff;
        byte[] v = new byte[b.getShort() & 0xffff];
        b.get(v);
        b.position(Math.min(b.limit(), (b.position() + 3) & ~3));
        return new StunAttribute(t, v);
    }
}
