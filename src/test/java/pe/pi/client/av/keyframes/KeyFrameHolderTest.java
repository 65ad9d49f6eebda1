package pe.pi.client.av.keyframes;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;

public class KeyFrameHolderTest {

    // from x264 (high profile, 72x40, so cropped) and vpxenc (72x40): SPS, PPS, IDR; a VP8 key frame
    public static final String SPS = "6764000aac7204457e5961000003000100000300328f12258460";
    public static final String PPS = "68e8438194b22c";
    public static final String IDR = "658881007f261db89bcedb9a5f73f89ae81a5811";
    static final String VP8 = "7006009d012a480028000007088585888584880202004f29fa1e3b20dee4251906902620047df75ab9ba"
            + "033c0c76da345ad22a887be8f41f9c04645b00feffff3c7a99f4e48b2317eef481cea0c1e255c3a8cb278a4b09fc2e7e00";

    /**
     * The leading "10" stops BigInteger from dropping leading zero bytes or adding a sign byte;
     * the extra 0x10 byte is then cut off. For example, "00ff" becomes 0x1000ff, which is {0x10,
     * 0x00, 0xff}, returned as {0x00, 0xff}.
     */
    public static byte[] hex(String h) {
        byte[] b = new BigInteger("10" + h, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static class Sink implements RTPMarkedDataSink {

        List<byte[]> got = new ArrayList<>();
        List<Long> seqs = new ArrayList<>();

        public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
            got.add(payload);
            seqs.add(seq);
        }

        public void setSSRC(long ss) {
        }

        public Map getStatsMap() {
            return null;
        }
    }

    @Test
    public void h264KeyFrameGivesProfileSizeAndReplays() {
        KeyFrameHolder k = KeyFrameHolder.makeKeyFrameHolder("H264", 96);
        int[] geom = new int[3];
        k.setOnGeomChange((h, w) -> {
            geom[0] = h;
            geom[1] = w;
            geom[2]++;
        });
        // Sequence numbers here run past 65535, so the holder gets them as longs, not wrapped 16
        // bit values.
        k.capture(hex("4101020304"), 1000, 7, 65534, 1); // a P frame before any key
        assertEquals(0, k.getKeyframeSeqNo());
        assertNull(k.getVProfile());
        k.setInFlightTrue();
        byte[] idr = hex(IDR);
        byte[] sps = hex(SPS);
        // These are FU-A fragments of the IDR. 0x7c is type 28 with NRI 3, 0x85 adds the start bit
        // and type 5, and 0x45 adds the end bit and type 5. The IDR's own header byte is left out
        // because the FU header carries its type.
        byte[] fu1 = cat(new byte[]{0x7c, (byte) 0x85}, Arrays.copyOfRange(idr, 1, 10));
        byte[] fu2 = cat(new byte[]{0x7c, 0x45}, Arrays.copyOfRange(idr, 10, idr.length));
        k.capture(sps, 4600, 7, 65535, 0);
        sps[0] = 0; // the holder keeps its own copy
        k.capture(hex(PPS), 4600, 7, 65536, 0);
        k.capture(fu1, 4600, 7, 65537, 0);
        assertTrue(k.isInFlight()); // not complete until the mark
        k.capture(fu2, 4600, 7, 65538, 1);
        assertFalse(k.isInFlight());
        assertEquals("64000a", k.getVProfile());
        assertEquals(Integer.valueOf(72), k.getWidth());
        assertEquals(Integer.valueOf(40), k.getHeight());
        // The listener is called with height first, then width.
        assertArrayEquals(new int[]{40, 72, 1}, geom);
        assertEquals(65535, k.getKeyframeSeqNo());
        k.capture(hex("4101020305"), 8200, 7, 65539, 1);

        Sink s = new Sink();
        k.sendKey(s);
        assertEquals(Arrays.asList(65535L, 65536L, 65537L, 65538L), s.seqs);
        assertArrayEquals(hex(SPS), s.got.get(0));
        s.got.get(3)[0] = 0;
        // NACKs carry 16 bit numbers; packets since the key start are held, the one before is not
        Pkt p = k.getSinglePacket(65538 & 0xffff, 100);
        assertEquals(100, p.ptype);
        assertFalse(p.encrypted);
        assertArrayEquals(fu2, p.payload);
        // 65539 & 0xffff is 3, so the P frame after the key is held as well.
        assertNotNull(k.getSinglePacket(3, 96));
        assertNull(k.getSinglePacket(65534, 96));
        // the same size again does not call the listener
        k.capture(hex(SPS), 9000, 7, 65540, 0);
        k.capture(hex(IDR), 9000, 7, 65541, 1);
        // A new SPS starts a new key frame, and its sequence number replaces the old one.
        assertEquals(65540, k.getKeyframeSeqNo());
        assertEquals(1, geom[2]);
    }

    @Test
    public void vp8KeyFrameGivesSize() {
        KeyFrameHolder k = KeyFrameHolder.makeKeyFrameHolder("vp8", 100);
        byte[] f = hex(VP8);
        byte[] inter = f.clone();
        // Setting the low bit of the first payload byte marks this VP8 frame as an inter frame.
        inter[0] |= 1;
        // X, S, partition 0, with a 15 bit picture id; an inter frame first
        k.capture(cat(hex("90808123"), inter), 100, 9, 10, 1);
        assertEquals(0, k.getKeyframeSeqNo());
        k.capture(cat(hex("90808124"), Arrays.copyOf(f, 40)), 200, 9, 11, 0);
        // With S cleared this packet continues the same frame, so the key frame spans both packets
        // and replays from 11.
        k.capture(cat(hex("80808124"), Arrays.copyOfRange(f, 40, f.length)), 200, 9, 12, 1);
        assertEquals(11, k.getKeyframeSeqNo());
        assertEquals(Integer.valueOf(72), k.getWidth());
        assertEquals(Integer.valueOf(40), k.getHeight());
        // VP8 gives a size but no profile string.
        assertNull(k.getVProfile());
        Sink s = new Sink();
        k.sendKey(s);
        assertEquals(Arrays.asList(11L, 12L), s.seqs);
    }
}
