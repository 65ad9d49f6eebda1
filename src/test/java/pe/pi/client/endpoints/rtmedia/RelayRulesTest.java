package pe.pi.client.endpoints.rtmedia;

import static org.junit.Assert.*;

import com.phono.srtplight.RTCP;
import com.phono.srtplight.RTPDataSink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.Test;

import pe.pi.client.av.IAXAVMux;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPAVMux;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.endpoints.rtmedia.util.REMB;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

public class RelayRulesTest {

    /**
     * Two independent random key sets in inline form; 30 bytes is a 16-byte master key plus a
     * 14-byte salt.
     */
    static Properties[] keys() {
        Properties[] p = {new Properties(), new Properties()};
        for (Properties k : p) {
            byte[] b = new byte[30];
            new SecureRandom().nextBytes(b);
            k.setProperty("key-params", "inline:" + Base64.getEncoder().encodeToString(b));
        }
        return p;
    }

    /**
     * Seqno 65535 then 0 crosses the 16-bit wrap, so the second packet's index must be 65536,
     * while a resend of the first must still decrypt as 65535.
     */
    @Test
    public void srtpRoundTripAcrossTheWrapTamperedRefusedResendKeepsItsRoc() throws Exception {
        Properties[] k = keys();
        List<byte[]> wire = new ArrayList<>();
        ICESRTP tx = new ICESRTP(1, 96, k[0], k[1]) {
            @Override
            public void sendToNetwork(byte[] pkt) {
                wire.add(pkt);
            }
        };
        List<String> got = new ArrayList<>();
        // The receivers take the key sets in reverse order, so their inbound keys are the sender's
        // outbound ones. late has seen no packet, so it reports 65535 only if the resend carries
        // the old rollover count.
        ICESRTP rx = new ICESRTP(2, 96, k[1], k[0]), late = new ICESRTP(3, 96, k[1], k[0]);
        RTPDataSink sink = (d, stamp, idx) -> got.add(new String(d) + idx);
        rx.setRTPDataSink(sink);
        late.setRTPDataSink(sink);
        byte[] first = "first".getBytes();
        tx.sendPacket(first, 10, (char) 65535, 96, false);
        // sendPacket encrypts the array in place; first now holds the ciphertext that
        // reSendEncryptedPacket is given below.
        assertNotEquals("first", new String(first));
        tx.sendPacket("second".getBytes(), 20, (char) 0, 96, true);
        byte[] bad = wire.get(1).clone();
        // Flipping a bit of the last byte breaks the authentication tag; the refusal must leave rx
        // able to take the genuine packets that follow.
        bad[bad.length - 1] ^= 1;
        try {
            rx.parseICEPacket(new DatagramPacket(bad, bad.length));
            fail("tampered packet accepted");
        } catch (IOException expected) {
        }
        for (byte[] p : wire) {
            rx.parseICEPacket(new DatagramPacket(p, p.length));
        }
        tx.reSendEncryptedPacket(first, 10, 65535, 96, false);
        late.parseICEPacket(new DatagramPacket(wire.get(2), wire.get(2).length));
        assertEquals(Arrays.asList("first65535", "second65536", "first65535"), got);
    }

    static VideoRelay relay() throws Exception {
        return new VideoRelay(stream(), "videorelay", new DummyScreen());
    }

    static DummyStream stream() {
        Association a = new Association() {
            @Override
            public SCTPStream mkStream(String label) {
                return null;
            }

            @Override
            public String getPeerId() {
                return "FAR";
            }
        };
        return new DummyStream(a, 1);
    }

    /**
     * REMB feedback: "REMB", one SSRC, a 6-bit exponent over an 18-bit mantissa, then the SSRC.
     * fci(2, 250000) is 250000 << 2 = 1000000.
     */
    static byte[] fci(int exp, int mantissa) {
        return new byte[]{'R', 'E', 'M', 'B', 1, (byte) (exp << 2 | mantissa >> 16), (byte) (mantissa >> 8), (byte) mantissa, 0, 0, 0, 9};
    }

    /**
     * Sender report with one report block; 12 words of length is 52 bytes. lost fills the whole
     * fraction-lost and cumulative word, seen is the extended highest seqno.
     */
    static void report(ByteBuffer b, long ssrc, int lost, int seen) {
        b.put((byte) 0x81).put((byte) 200).putShort((short) 12).putInt(7).putLong(0).putInt(0).putInt(0).putInt(0);
        b.putInt((int) ssrc).putInt(lost).putInt(seen).putInt(0).putInt(0).putInt(0);
    }

    @Test
    public void rtcpReportsNackAndRembReachTheRelay() throws Exception {
        VideoRelay r = relay();
        Properties[] k = keys();
        r.outsrtp = new ICESRTP(1, 96, k[0], k[1]);
        r.capture(new byte[]{1}, 0, 0, 65535, 96, 0);
        r.capture(new byte[]{2}, 0, 0, 65536, 96, 0);
        ByteBuffer b = ByteBuffer.allocate(200);
        // Only reports for the relay's own ssrc count: 15 - 5 lost between 1000 and 1100 gives the
        // expected 10; the 50 for ssrc + 1 must be ignored.
        report(b, r.getSsrc(), 5, 1000);
        report(b, r.getSsrc() + 1, 50, 1000);
        report(b, r.getSsrc(), 15, 1100);
        // Generic NACK for 65535 with bitmask 1, which also asks for the next one; the relay must
        // map that to 65536, not 0.
        b.put((byte) 0x81).put((byte) 205).putShort((short) 3).putInt(7).putInt((int) r.getSsrc()).putShort((short) 65535).putShort((short) 1);
        // Payload-specific feedback format 15 carrying the REMB; 5 words are the header, two SSRCs
        // and the 12-byte FCI.
        b.put((byte) 0x8f).put((byte) 206).putShort((short) 5).putInt(7).putInt(0).put(fci(2, 250000));
        for (RTCP rtcp : RTCP.parse(Arrays.copyOf(b.array(), b.position()))) {
            r.rtcpRecieved(rtcp);
        }
        assertEquals(Arrays.asList(65535L, 65536L), r.missed.stream().map(p -> p.seqno).collect(Collectors.toList()));
        assertNull(r.getPktWithSeq(65536));
        assertEquals(10L, r.getStats().get("packetloss"));
        assertEquals(1000000L, r.getStats().get("bwe"));
    }

    @Test
    public void cameraBackOnSendsTheKeyAfterTheLastSentAndANackForItReachesTheKey() throws Exception {
        RTPAVMux mux = new RTPAVMux(0, 0) {
            @Override
            public long getKeyframeSeqNo() {
                return 5000;
            }

            @Override
            public Pkt getPktWithSeq(long seqno) {
                // Each packet found carries its own seqno, so the test can read back which one was
                // looked up.
                return new Pkt(new byte[0], seqno, 0, seqno, 96, 0);
            }
        };
        AudioVideoRelayMux av = new AudioVideoRelayMux(stream(), "videorelay", new DummyScreen(), mux);
        IAXAudioVideoRelayMux iax = new IAXAudioVideoRelayMux(stream(), "videorelay", new DummyScreen(), new IAXAVMux(0, "mux") {
            @Override
            public long getKeyframeSeqNo() {
                return 5000;
            }
        }, "cat");
        av.vsender = iax.vsender = new RTPMarkedDataSink() {
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
            }

            public void setSSRC(long ss) {
            }

            public Map getStatsMap() {
                return null;
            }
        };
        av.lastVidSeqSent = iax.lastVidSeqSent = 120;
        JsonObject on = Json.createObjectBuilder().add("type", "cameraon").build();
        assertEquals("ok", av.onJsonMessage(on).getString("type"));
        assertEquals("ok", iax.onJsonMessage(on).getString("type"));
        // key packet 5000 goes out as 121 (seq - offset), and a NACK of 121 gets packet 5000
        assertEquals(121, 5000 - iax.vidSeqOffset);
        assertEquals(121, 5000 - av.vidSeqOffset);
        assertEquals(5000, av.getPktWithSeq(121).stamp);
    }

    @Test
    public void rembBitrate() {
        assertEquals(1000000L, REMB.getBwe(fci(2, 250000)));
        // Exponent 63 overflows a long and must clamp to Long.MAX_VALUE; a wrong identifier yields
        // 0.
        assertEquals(Long.MAX_VALUE, REMB.getBwe(fci(63, 3)));
        byte[] notRemb = fci(2, 250000);
        notRemb[3] = 'X';
        assertEquals(0L, REMB.getBwe(notRemb));
    }

    @Test
    public void recalcBweFollowsLoss() {
        // With the first argument above the current 1000000, loss 0.5 raises it 10%, loss 20
        // lowers it 10% and loss 3 keeps it; with it below, even zero loss lowers it 10%.
        assertEquals(1100000L, AbstractRelay.recalcBwe(2000000, 1000000, 0.5));
        assertEquals(900000L, AbstractRelay.recalcBwe(500000, 1000000, 0));
        assertEquals(900000L, AbstractRelay.recalcBwe(2000000, 1000000, 20));
        assertEquals(1000000L, AbstractRelay.recalcBwe(2000000, 1000000, 3));
    }

    @Test
    public void directionFromAnswer() throws Exception {
        VideoRelay r = relay();
        JsonObject sdp = Json.createObjectBuilder().add("contents", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("media", Json.createObjectBuilder().add("type", "audio")).add("direction", "sendonly"))
                .add(Json.createObjectBuilder().add("media", Json.createObjectBuilder().add("type", "video")).add("recvonly", "recvonly"))).build();
        assertEquals("sendonly", r.getAudioDirection(sdp));
        assertEquals("recvonly", r.getVideoDirection(sdp));
        // A media type absent from the answer reads "unknown", while no answer at all gives
        // "sendrecv".
        assertEquals("unknown", r.getDirection("data", sdp));
        assertEquals("sendrecv", r.getVideoDirection(null));
    }

    @Test
    public void ntpTimeInBothEras() {
        // 2208988800 is the seconds from 1900 to 1970; 500 ms is half a second, 0x80000000 in the
        // 32-bit fraction.
        assertEquals((2208988800L << 32) | 0x80000000L, AudioRelay.toNtpTime(500));
        // Past msb0baseTime the seconds count again from zero: 1500 ms later is 1 s and a half.
        assertEquals((1L << 32) | 0x80000000L, AudioRelay.toNtpTime(AudioRelay.msb0baseTime + 1500));
    }
}
