package pe.pi.client.av;

import static org.junit.Assert.*;
import static pe.pi.client.av.keyframes.KeyFrameHolderTest.*;

import com.ipseorama.slice.ORTC.RTCRtpPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.SliceConnect;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

import pe.pi.util.PiBWEProc;

public class V4l2InAVMuxTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Sub implements RTPMarkedDataSink {

        List<byte[]> got = new ArrayList<>();
        List<long[]> meta = new ArrayList<>();
        HashMap<String, Long> stats = new HashMap<>();

        Sub(long bwe, long loss) {
            stats.put("bwe", bwe);
            stats.put("packetloss", loss);
        }

        public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
            got.add(payload);
            meta.add(new long[]{stamp, seq, mark});
        }

        public void setSSRC(long ss) {
        }

        public Map getStatsMap() {
            return stats;
        }
    }

    static V4l2InAVMux mkMux() throws IOException {
        File dev = File.createTempFile("video", "0");
        dev.deleteOnExit();
        return new V4l2InAVMux(dev.getPath());
    }

    @Test
    public void packetisesAnnexBWithParameterSetsBeforeEachIdr() throws Exception {
        V4l2InAVMux mux = mkMux();
        Sub s = new Sub(0, 0);
        mux.addVideoSub(s);
        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 7);
        big[0] = 0x41;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (byte[] n : new byte[][]{hex(SPS), hex(PPS), hex(IDR), big, hex(IDR)}) {
            bo.write(new byte[]{0, 0, 0, 1});
            bo.write(n);
        }
        mux.readNals(new ByteArrayInputStream(bo.toByteArray()));
        int[] types = {0x67, 0x68, 0x65, 0x5c, 0x5c, 0x5c, 0x67, 0x68, 0x65};
        int[] marks = {0, 0, 1, 0, 0, 1, 0, 0, 1};
        assertEquals(types.length, s.got.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], s.got.get(i)[0] & 0xff);
            assertEquals(marks[i], s.meta.get(i)[2]);
            assertEquals(i + 1, s.meta.get(i)[1]);
        }
        assertArrayEquals(new byte[]{0x5c, (byte) 0x81}, Arrays.copyOf(s.got.get(3), 2));
        assertEquals(0x41, s.got.get(5)[1]);
        assertEquals(2999 + 6, s.got.get(3).length + s.got.get(4).length + s.got.get(5).length);
        assertEquals(s.meta.get(0)[0], s.meta.get(2)[0]);
        assertEquals(s.meta.get(3)[0], s.meta.get(5)[0]);
        // the key frames went through the mux's holder
        assertEquals(7, mux.getKeyframeSeqNo());
        assertEquals(72, mux.getVWidth());
        assertEquals("64000a", mux.getVProfile());
    }

    @Test
    public void bweTakesLowestSubscriberWithinLimits() throws Exception {
        V4l2InAVMux mux = mkMux();
        PiBWEProc proc = new PiBWEProc(2500, 250, null);
        mux.pollBwe(proc);
        assertEquals(768, proc.getEffectiveBWE());
        mux.addVideoSub(new Sub(2000000, 0)); // 768 + 10%
        mux.addVideoSub(new Sub(2000000, 20)); // 768 - 10%
        mux.updateBWE();
        assertEquals(691, proc.getEffectiveBWE());
        proc.sendBwe(100000);
        assertEquals(2500, proc.getEffectiveBWE());
        proc.sendBwe(10);
        assertEquals(250, proc.getEffectiveBWE());
    }

    @Test
    public void subscriberLimit() throws Exception {
        V4l2InAVMux mux = mkMux();
        mux.setMaxSubs(1);
        Sub a = new Sub(0, 0);
        mux.addVideoSub(a);
        mux.addVideoSub(new Sub(0, 0));
        try {
            mux.addVideoSub(new Sub(0, 0));
            fail("room for a third");
        } catch (AbstractAVMux.AVNoRoomException x) {
        }
        mux.removeVideoSub(a);
        mux.addVideoSub(new Sub(0, 0));
        mux.addAudioSub(a);
        mux.addAudioSub(new Sub(0, 0));
        try {
            mux.addAudioSub(new Sub(0, 0));
            fail("room for a third");
        } catch (AbstractAVMux.AVNoRoomException x) {
        }
    }

    @Test
    public void consumerTakesVideoAtABufferOffsetAndDropsAudioWithNoLocalOut() throws Exception {
        Properties[] k = {new Properties(), new Properties()};
        for (Properties p : k) {
            p.setProperty("key-params", "inline:" + Base64.getEncoder().encodeToString(new byte[30]));
        }
        SliceConnectJSON ice = new SliceConnectJSON(new SliceConnect(new JksCertMaker(tmp.newFolder().getPath()), new DummyScreen())) {
            @Override
            public Properties[] extractCryptoProps() {
                return k;
            }
        };
        ice.setMid("data");
        ice.mkOffer("FAR", null);
        ConsumerAVMux c = new ConsumerAVMux(new DummyStream(null, 0), "videorelay", null);
        ((NeedsICE) c.getListener()).setICE(ice);
        c.doJsonMessage(Json.createObjectBuilder().add("type", "offer").add("vinfo", Json.createObjectBuilder().add("vtype", "96").add("csrc", "7")).build());
        c.doJsonMessage(Json.createObjectBuilder().add("type", "ok").build());
        Sub s = new Sub(0, 0);
        c.addVideoSub(s);
        List<byte[]> wire = new ArrayList<>();
        new ICESRTP(1, 96, k[0], k[1]) {
            @Override
            public void sendToNetwork(byte[] pkt) {
                wire.add(pkt);
            }
        }.sendPacket(new byte[]{0x41, 9}, 0, (char) 1, 96, false);
        byte[] buf = new byte[wire.get(0).length + 3];
        System.arraycopy(wire.get(0), 0, buf, 3, wire.get(0).length);
        Constructor<RTCRtpPacket> rtp = RTCRtpPacket.class.getDeclaredConstructor(DatagramPacket.class);
        rtp.setAccessible(true);
        c.onEvent(rtp.newInstance(new DatagramPacket(buf, 3, wire.get(0).length)));
        assertArrayEquals(new byte[]{0x41, 9}, s.got.get(0));
        // the selected source's audio, with no local port to play it on
        c.setSelectedAudio("far");
        c.audioSink("far", new byte[]{1}, 960, 1);
    }

    @Test(expected = IOException.class)
    public void missingCamera() throws Exception {
        new V4l2InAVMux("/nonexistent/video0");
    }
}
