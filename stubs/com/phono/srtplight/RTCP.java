/*
 * Stand-in for the srtplight RTCP packets (outside library, not served): parses a compound RTCP
 * packet (RFC 3550, RFC 4585) into SR, RR, BYE, RTPFB and PSFB; other types are skipped.
 */
package com.phono.srtplight;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTCP {

    protected long _ssrc;

    public static RTCP[] parse(byte[] p) throws InvalidRTCPPacketException {
        List<RTCP> ret = new ArrayList<>();
        ByteBuffer bb = ByteBuffer.wrap(p);
        try {
            while (bb.remaining() >= 4) {
                int b0 = bb.get() & 0xff;
                int pt = bb.get() & 0xff;
                int end = bb.position() + 2 + 4 * (bb.getShort() & 0xffff);
                if ((b0 & 0xc0) != 0x80) {
                    throw new InvalidRTCPPacketException("bad RTCP version, type " + pt);
                }
                bb.limit(end);
                int count = b0 & 0x1f;
                RTCP r = (pt == 200) ? new SenderReport() : (pt == 201) ? new ReceiverReport()
                        : (pt == 203) ? new BYE() : (pt == 205) ? new RTPFB() : (pt == 206) ? new PSFB() : null;
                if (r != null) {
                    r._ssrc = bb.getInt() & 0xffffffffL;
                    r.read(bb, count);
                    ret.add(r);
                }
                bb.position(end).limit(p.length);
            }
        } catch (BufferUnderflowException | IllegalArgumentException x) {
            throw new InvalidRTCPPacketException("short RTCP packet");
        }
        return ret.toArray(new RTCP[0]);
    }

    void read(ByteBuffer bb, int count) {
    }

    static long u32(ByteBuffer bb) {
        return bb.getInt() & 0xffffffffL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ssrc=" + _ssrc;
    }

    public static class ReportBlock {

        long ssrc, cumulost, highest, jitter, lsr, dlsr;
        int frac;

        public long getSsrc() {
            return ssrc;
        }

        public int getFrac() {
            return frac;
        }

        public long getCumulost() {
            return cumulost;
        }

        public long getHighestSeqRcvd() {
            return highest;
        }

        @Override
        public String toString() {
            return "{ssrc=" + ssrc + " frac=" + frac + " lost=" + cumulost + " highest=" + highest + " jitter=" + jitter + "}";
        }
    }

    public static class ReceiverReport extends RTCP {

        ReportBlock[] reports;

        void readBlocks(ByteBuffer bb, int count) {
            reports = new ReportBlock[count];
            for (int i = 0; i < count; i++) {
                ReportBlock b = new ReportBlock();
                b.ssrc = u32(bb);
                int l = bb.getInt();
                b.frac = l >>> 24;
                b.cumulost = (l << 8) >> 8;
                b.highest = u32(bb);
                b.jitter = u32(bb);
                b.lsr = u32(bb);
                b.dlsr = u32(bb);
                reports[i] = b;
            }
        }

        @Override
        void read(ByteBuffer bb, int count) {
            readBlocks(bb, count);
        }

        public ReportBlock[] getReports() {
            return reports;
        }

        @Override
        public String toString() {
            return super.toString() + " reports=" + Arrays.toString(reports);
        }
    }

    public static class SenderReport extends ReceiverReport {

        long ntp, stamp, pkts, octs;

        @Override
        void read(ByteBuffer bb, int count) {
            ntp = bb.getLong();
            stamp = u32(bb);
            pkts = u32(bb);
            octs = u32(bb);
            readBlocks(bb, count);
        }

        @Override
        public String toString() {
            return super.toString() + " ntp=" + ntp + " stamp=" + stamp + " pkts=" + pkts + " octs=" + octs;
        }
    }

    public static class BYE extends RTCP {
    }

    /**
     * Feedback message (RFC 4585 section 6.1): fmt is the count field, then media SSRC and FCI.
     */
    public static class FB extends RTCP {

        int fmt;
        long mssrc;
        byte[] fci;

        @Override
        void read(ByteBuffer bb, int count) {
            fmt = count;
            mssrc = u32(bb);
            fci = new byte[bb.remaining()];
            bb.get(fci);
        }

        public int getFmt() {
            return fmt;
        }

        public long getMssrc() {
            return mssrc;
        }

        public byte[] getFci() {
            return fci;
        }

        @Override
        public String toString() {
            return super.toString() + " fmt=" + fmt + " mssrc=" + mssrc + " fci=" + fci.length + " bytes";
        }
    }

    public static class PSFB extends FB {
    }

    public static class RTPFB extends FB {

        /**
         * For a generic NACK (fmt 1), the 16-bit sequence numbers each (PID, BLP) pair names.
         */
        public List<Long> getSeqList() {
            List<Long> ret = new ArrayList<>();
            for (int i = 0; fmt == 1 && i + 4 <= fci.length; i += 4) {
                int pid = ((fci[i] & 0xff) << 8) | (fci[i + 1] & 0xff);
                int blp = ((fci[i + 2] & 0xff) << 8) | (fci[i + 3] & 0xff);
                ret.add((long) pid);
                for (int b = 0; b < 16; b++) {
                    if ((blp & (1 << b)) != 0) {
                        ret.add((long) ((pid + b + 1) & 0xffff));
                    }
                }
            }
            return ret;
        }
    }
}
