/*
 * Stand-in for the srtplight SRTCP session (outside library, not served): RFC 3711 SRTCP with
 * AES_CM_128_HMAC_SHA1_80, keys as for SRTPProtocolImpl. Subclasses say where packets go.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

public class SRTCPProtocolImpl {

    private final SRTPProtocolImpl.Keys _local, _remote;
    private int _sindex = 0;

    public SRTCPProtocolImpl(Properties local, Properties remote) {
        _local = new SRTPProtocolImpl.Keys(local, 3);
        _remote = new SRTPProtocolImpl.Keys(remote, 3);
    }

    protected void sendToNetwork(byte[] pkt) throws IOException {
        throw new IOException("no transport");
    }

    /**
     * Checks, decrypts and parses one compound SRTCP packet.
     */
    public RTCP[] inbound(DatagramPacket dp) throws InvalidRTCPPacketException, GeneralSecurityException, IOException {
        byte[] d = dp.getData();
        int off = dp.getOffset();
        int len = dp.getLength() - 10;
        int pt = (len > 1) ? d[off + 1] & 0xff : 0;
        if (pt < 200 || pt > 206) {
            throw new InvalidRTCPPacketException("not RTCP, type " + pt);
        }
        if (len < 12) {
            throw new InvalidRTCPPacketException("short SRTCP packet");
        }
        if (!MessageDigest.isEqual(_remote.tag(d, off, len, new byte[0]), Arrays.copyOfRange(d, off + len, off + len + 10))) {
            throw new GeneralSecurityException("SRTCP authentication failed");
        }
        byte[] p = Arrays.copyOfRange(d, off, off + len - 4);
        int ei = RTPProtocolImpl.getInt(d, off + len - 4);
        if (ei < 0) {
            _remote.crypt(p, 8, p.length - 8, RTPProtocolImpl.getInt(p, 4), ei & 0x7fffffff);
        }
        return RTCP.parse(p);
    }

    /**
     * Sends a sender report (no report blocks) for ssrc.
     */
    public void sendSR(long ssrc, long ntp, long rtpStamp, long pkts, long octs) throws IOException, GeneralSecurityException {
        byte[] p = new byte[28];
        p[0] = (byte) 0x80;
        p[1] = (byte) 200;
        p[3] = 6;
        long[] f = {ssrc, ntp >>> 32, ntp, rtpStamp, pkts, octs};
        for (int i = 0; i < f.length; i++) {
            RTPProtocolImpl.putInt(p, 4 + 4 * i, f[i]);
        }
        sendRTCP(p);
    }

    /**
     * Encrypts a plain compound RTCP packet under the next SRTCP index, adds E|index and the tag,
     * and sends it.
     */
    protected synchronized void sendRTCP(byte[] rtcp) throws IOException, GeneralSecurityException {
        byte[] p = Arrays.copyOf(rtcp, rtcp.length + 14);
        _local.crypt(p, 8, rtcp.length - 8, RTPProtocolImpl.getInt(p, 4), _sindex);
        RTPProtocolImpl.putInt(p, rtcp.length, 0x80000000L | _sindex);
        _sindex = (_sindex + 1) & 0x7fffffff;
        System.arraycopy(_local.tag(p, 0, rtcp.length + 4, new byte[0]), 0, p, rtcp.length + 4, 10);
        sendToNetwork(p);
    }
}
