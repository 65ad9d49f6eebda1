package pe.pi.client.av.keyframes;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import pe.pi.client.av.Pkt;

/**
 * H.264 over RTP (RFC 6184): an SPS or an IDR, alone, in a STAP-A or starting a FU-A, starts a key
 * frame; the profile and picture size come from the SPS.
 */
class H264KeyFrameHolder extends KeyFrameHolder {

    H264KeyFrameHolder(int ptype) {
        super(ptype);
    }

    /**
     * 5 is an IDR slice, 7 is an SPS.
     */
    static boolean isKey(int t) {
        return t == 5 || t == 7;
    }

    @Override
    boolean startsKey(byte[] p) {
        int t = p[0] & 0x1f;
        // In a STAP-A, each unit after the one byte header is a 2 byte big-endian size followed by
        // the NAL. The loop needs off + 2 < length so that the NAL's header byte can be read.
        if (t == 24) {
            for (int off = 1; off + 2 < p.length; off += 2 + (((p[off] & 0xff) << 8) | (p[off + 1] & 0xff))) {
                if (isKey(p[off + 2] & 0x1f)) {
                    return true;
                }
            }
            return false;
        }
        if (t == 28) {
            // Only the starting fragment (S bit) counts; its NAL type comes from the FU header.
            return p.length > 1 && (p[1] & 0x80) != 0 && isKey(p[1] & 0x1f);
        }
        return isKey(t);
    }

    @Override
    void parse(List<Pkt> frame) {
        for (Pkt pk : frame) {
            byte[] p = pk.payload;
            int t = p[0] & 0x1f;
            if (t == 7) {
                parseSps(p);
            } else if (t == 24) {
                for (int off = 1; off + 2 < p.length; off += 2 + (((p[off] & 0xff) << 8) | (p[off + 1] & 0xff))) {
                    if ((p[off + 2] & 0x1f) == 7) {
                        parseSps(Arrays.copyOfRange(p, off + 2, off + 2 + (((p[off] & 0xff) << 8) | (p[off + 1] & 0xff))));
                    }
                }
            }
        }
    }

    byte[] rbsp;
    int bit;

    /**
     * Reads n bits MSB first from rbsp at bit, moving bit along. Reading past the end throws, and
     * gotKey catches that.
     */
    int u(int n) {
        int ret = 0;
        for (int i = 0; i < n; i++, bit++) {
            ret = (ret << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return ret;
    }

    /**
     * Exp-Golomb. For example, bits 00111 give z = 2, then u(2) = 3, so 3 + 3 = 6.
     */
    int ue() {
        int z = 0;
        while (u(1) == 0) {
            z++;
        }
        return (1 << z) - 1 + u(z);
    }

    int se() {
        int k = ue();
        // Maps 1, 2, 3, 4 to 1, -1, 2, -2.
        return ((k & 1) == 1) ? (k + 1) / 2 : -(k / 2);
    }

    void parseSps(byte[] nal) {
        // drop the emulation prevention bytes (00 00 03)
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int zeros = 0;
        // Starting at 1 skips the NAL header byte.
        for (int i = 1; i < nal.length; i++) {
            int b = nal[i] & 0xff;
            // The 03 after two zeros is dropped, and the zero count starts again.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = (b == 0) ? zeros + 1 : 0;
            bo.write(b);
        }
        rbsp = bo.toByteArray();
        bit = 0;
        int profile = u(8);
        int constraints = u(8);
        int level = u(8);
        // For example, profile 66, constraints 0xe0 and level 31 give "42e01f".
        vprofile = String.format("%02x%02x%02x", profile, constraints, level);
        ue(); // sps id
        int chroma = 1;
        boolean separate = false;
        if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
            chroma = ue();
            if (chroma == 3) {
                separate = u(1) == 1;
            }
            ue(); // luma bit depth
            ue(); // chroma bit depth
            u(1); // qpprime_y_zero_transform_bypass
            if (u(1) == 1) { // scaling matrices
                // Scaling lists are read only to move past them: six 4x4 lists, then two 8x8
                // lists, or six for 4:4:4.
                for (int i = 0; i < ((chroma != 3) ? 8 : 12); i++) {
                    if (u(1) == 1) {
                        int last = 8;
                        int next = 8;
                        for (int j = 0; j < ((i < 6) ? 16 : 64) && next != 0; j++) {
                            next = (last + se() + 256) % 256;
                            last = (next == 0) ? last : next;
                        }
                    }
                }
            }
        }
        ue(); // log2_max_frame_num_minus4
        int pocType = ue();
        if (pocType == 0) {
            ue();
        } else if (pocType == 1) {
            u(1);
            se();
            se();
            for (int n = ue(); n > 0; n--) {
                se();
            }
        }
        ue(); // max_num_ref_frames
        u(1); // gaps_in_frame_num_allowed
        int wmbs = ue() + 1;
        int hmbs = ue() + 1;
        int frameMbsOnly = u(1);
        if (frameMbsOnly == 0) {
            u(1);
        }
        u(1); // direct_8x8_inference
        int cl = 0, cr = 0, ct = 0, cb = 0;
        if (u(1) == 1) {
            cl = ue();
            cr = ue();
            ct = ue();
            cb = ue();
        }
        // Crop units: X is 2 for 4:2:0 and 4:2:2, otherwise 1. Y is 2 for 4:2:0, otherwise 1, and
        // is doubled when frames may hold fields.
        int cropX = (chroma == 0 || separate) ? 1 : (chroma == 3 ? 1 : 2);
        int cropY = ((chroma == 0 || separate) ? 1 : (chroma == 1 ? 2 : 1)) * (2 - frameMbsOnly);
        width = wmbs * 16 - cropX * (cl + cr);
        // For example, 120x68 macroblocks, progressive 4:2:0 with a bottom crop of 4, give 1920 x
        // (1088 - 8) = 1920x1080.
        height = (2 - frameMbsOnly) * hmbs * 16 - cropY * (ct + cb);
    }
}
