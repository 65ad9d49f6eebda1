/*
 * Stand-in for the srtplight SRTP session (outside library, not served): RFC 3711 SRTP with
 * AES_CM_128_HMAC_SHA1_80 through the JCE. Keys come from Properties whose "key-params" is
 * "inline:" + base64(16 byte master key || 14 byte master salt); local encrypts what is sent,
 * remote decrypts what arrives.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SRTPProtocolImpl extends RTPProtocolImpl {

    private final Keys _local, _remote;

    /**
     * Session keys derived from a master key and salt (RFC 3711 section 4.3, kdr 0); label is 0
     * for SRTP and 3 for SRTCP.
     */
    static final class Keys {

        private final Cipher aes;
        private final SecretKeySpec key;
        private final byte[] salt;
        private final Mac mac;

        Keys(Properties p, int label) {
            try {
                String kp = p.getProperty("key-params");
                kp = kp.substring(kp.indexOf(':') + 1).split("\\|")[0];
                byte[] master = Base64.getDecoder().decode(kp.trim());
                SecretKeySpec mk = new SecretKeySpec(master, 0, 16, "AES");
                byte[] msalt = Arrays.copyOfRange(master, 16, 30);
                aes = Cipher.getInstance("AES/CTR/NoPadding");
                key = new SecretKeySpec(prf(mk, msalt, label, 16), "AES");
                mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(prf(mk, msalt, label + 1, 20), "HmacSHA1"));
                salt = prf(mk, msalt, label + 2, 14);
            } catch (GeneralSecurityException | RuntimeException x) {
                throw new IllegalArgumentException("bad SRTP keys: " + x.getMessage(), x);
            }
        }

        private byte[] prf(SecretKeySpec mk, byte[] msalt, int label, int n) throws GeneralSecurityException {
            byte[] iv = Arrays.copyOf(msalt, 16);
            iv[7] ^= label;
            aes.init(Cipher.ENCRYPT_MODE, mk, new IvParameterSpec(iv));
            return aes.doFinal(new byte[n]);
        }

        /**
         * AES counter mode in place, IV = salt*2^16 ^ ssrc*2^64 ^ index*2^16.
         */
        synchronized void crypt(byte[] b, int off, int len, int ssrc, long index) throws GeneralSecurityException {
            byte[] iv = Arrays.copyOf(salt, 16);
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= ssrc >> (24 - 8 * i);
            }
            for (int i = 0; i < 6; i++) {
                iv[8 + i] ^= index >> (40 - 8 * i);
            }
            aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            aes.doFinal(b, off, len, b, off);
        }

        /**
         * HMAC-SHA1 over b[off, off+len) then tail, cut to 10 bytes.
         */
        synchronized byte[] tag(byte[] b, int off, int len, byte[] tail) {
            mac.update(b, off, len);
            mac.update(tail);
            return Arrays.copyOf(mac.doFinal(), 10);
        }
    }

    public SRTPProtocolImpl(int id, DatagramSocket ds, InetSocketAddress far, int type, Properties local, Properties remote) {
        super(id, ds, far, type);
        _tagLen = 10;
        _local = new Keys(local, 0);
        _remote = new Keys(remote, 0);
    }

    private static byte[] roc(long idx) {
        byte[] r = new byte[4];
        putInt(r, 0, idx >>> 16);
        return r;
    }

    @Override
    protected void unprotect(byte[] d, int off, int len, byte[] payload, int ssrc, long idx) throws IOException {
        byte[] tag = _remote.tag(d, off, len, roc(idx));
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(d, off + len, off + len + 10))) {
            throw new IOException("SRTP authentication failed for index " + idx);
        }
        try {
            _remote.crypt(payload, 0, payload.length, ssrc, idx);
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }

    /**
     * Encrypts data in place under the index that seqno has in the outbound state, then sends it.
     */
    private void send(byte[] data, long stamp, char seqno, int ptype, boolean mark, boolean update, boolean encrypt) throws IOException {
        long idx = index(_outbound, seqno, update);
        try {
            if (encrypt) {
                _local.crypt(data, 0, data.length, (int) _ssrc, idx);
            }
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
        byte[] p = mkPacket(data, stamp, seqno, ptype, mark);
        System.arraycopy(_local.tag(p, 0, p.length - 10, roc(idx)), 0, p, p.length - 10, 10);
        sendToNetwork(p);
    }

    @Override
    public synchronized void sendPacket(byte[] data, long stamp, char seqno, int ptype, boolean mark) throws IOException {
        send(data, stamp, seqno, ptype, mark, true, true);
    }

    public synchronized void reSendEncryptedPacket(byte[] payload, long stamp, long seqno, int ptype, boolean mark) throws IOException {
        send(payload, stamp, (char) seqno, ptype, mark, false, false);
    }

    public synchronized void reSendUnEncryptedPacket(byte[] payload, long stamp, long seqno, int ptype, boolean mark) throws IOException {
        send(payload, stamp, (char) seqno, ptype, mark, false, true);
    }
}
