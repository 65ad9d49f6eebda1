package pe.pi.client.av.keyframes;

import java.util.List;

import pe.pi.client.av.Pkt;

/**
 * VP8 over RTP (RFC 7741): a key frame starts in a packet with S=1 and partition 0 whose frame
 * tag has P=0; its header holds the 14 bit width and height.
 */
class VP8KeyFrameHolder extends KeyFrameHolder {

    VP8KeyFrameHolder(int ptype) {
        super(ptype);
    }

    /**
     * length of the payload descriptor
     */
    static int descLen(byte[] p) {
        // X bit. Then I (0x80) adds a picture ID of 1 or 2 bytes, depending on its M bit, and L
        // (0x40) adds one byte. T and K (0x30) share one byte.
        int off = 1;
        if ((p[0] & 0x80) != 0) {
            int x = p[off++];
            if ((x & 0x80) != 0) {
                off += ((p[off] & 0x80) != 0) ? 2 : 1;
            }
            if ((x & 0x40) != 0) {
                off++;
            }
            if ((x & 0x30) != 0) {
                off++;
            }
        }
        return off;
    }

    @Override
    boolean startsKey(byte[] p) {
        // The mask keeps S, the reserved bit and the PID, so this needs S = 1 and partition 0.
        if (p.length < 2 || (p[0] & 0x1f) != 0x10) {
            return false;
        }
        int off = descLen(p);
        // P is bit 0 of the frame tag; 0 means a key frame.
        return off < p.length && (p[off] & 1) == 0;
    }

    @Override
    void parse(List<Pkt> frame) {
        byte[] p = frame.get(0).payload;
        // After the 3 byte frame tag come the start code 9d 01 2a, then width and height as 16-bit
        // little-endian values. The top 2 bits of each are scale bits, which are masked off.
        int off = descLen(p) + 3;
        if ((p[off] & 0xff) == 0x9d && p[off + 1] == 0x01 && p[off + 2] == 0x2a) {
            width = ((p[off + 3] & 0xff) | (p[off + 4] & 0xff) << 8) & 0x3fff;
            height = ((p[off + 5] & 0xff) | (p[off + 6] & 0xff) << 8) & 0x3fff;
        }
    }
}
