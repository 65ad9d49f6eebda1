/*
 * Stand-in for the slice ICE library (outside library, not served).
 * A STUN message (RFC 5389 framing) with an optional MESSAGE-INTEGRITY (HMAC-SHA1, short-term key).
 */
package com.ipseorama.slice.stun;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StunMessage {

    public static final int BINDING_REQUEST = 0x0001;
    public static final int BINDING_SUCCESS = 0x0101;
    static final int COOKIE = 0x2112A442;

    public final int type;
    public final byte[] tid;
    public final List<StunAttribute> attributes = new ArrayList<>();
    private byte[] raw;  // as received
    private int miAt = -1; // offset of the received MESSAGE-INTEGRITY attribute

    public StunMessage(int type, byte[] tid) {
        this.type = type;
        this.tid = tid;
    }

    public StunAttribute get(int t) {
        for (StunAttribute a : attributes) {
            if (a.type == t) {
                return a;
            }
        }
        return null;
    }

    /**
     * Frames the message, signed with the password when it is not null.
     */
    public byte[] toBytes(String pass) throws GeneralSecurityException {
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.putShort((short) type).putShort((short) 0).putInt(COOKIE).put(tid);
        for (StunAttribute a : attributes) {
            a.put(b);
        }
        if (pass != null) {
            b.putShort(2, (short) (b.position() - 20 + 24));
            new StunAttribute(StunAttribute.MESSAGE_INTEGRITY, hmac(pass, b.array(), b.position())).put(b);
        }
        b.putShort(2, (short) (b.position() - 20));
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Returns null when the bytes are not a whole STUN message.
     */
    public static StunMessage parse(byte[] d, int len) {
        ByteBuffer b = ByteBuffer.wrap(d, 0, len);
        if (len < 20 || b.getInt(4) != COOKIE || (b.getShort(2) & 0xffff) + 20 != len) {
            return null;
        }
        StunMessage m = new StunMessage(b.getShort(0) & 0xffff, Arrays.copyOfRange(d, 8, 20));
        m.raw = Arrays.copyOf(d, len);
        b.position(20);
        try {
            while (b.remaining() >= 4) {
                int at = b.position();
                StunAttribute a = StunAttribute.get(b);
                if (a.type == StunAttribute.MESSAGE_INTEGRITY && m.miAt < 0) {
                    m.miAt = at;
                }
                m.attributes.add(a);
            }
        } catch (RuntimeException x) {
            return null;
        }
        return m;
    }

    /**
     * True when the received message carries a MESSAGE-INTEGRITY made with this password.
     */
    public boolean check(String pass) throws GeneralSecurityException {
        if (pass == null || miAt < 0) {
            return false;
        }
        byte[] head = Arrays.copyOf(raw, miAt);
        ByteBuffer.wrap(head).putShort(2, (short) (miAt - 20 + 24));
        return MessageDigest.isEqual(hmac(pass, head, miAt), get(StunAttribute.MESSAGE_INTEGRITY).value);
    }

    private static byte[] hmac(String pass, byte[] d, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(pass.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        mac.update(d, 0, len);
        return mac.doFinal();
    }
}
