/*
 * Stand-in for the Pi camera's H.264 encoder (a device, not rebuilt). It makes a real, decodable
 * H.264 baseline stream, 64x48 at 25 frames a second: a key frame (SPS, PPS and an IDR of I_PCM
 * macroblocks with a moving pattern) every GOP frames, and P frames of skipped macroblocks
 * between them. A line "force_key_frame" on its stdin makes the next frame a key frame; other
 * lines (bitrates) are only printed.
 *
 *   CameraStandIn <path> [gop]       writes the Annex B byte stream to path (a FIFO made with
 *                                    mkfifo), as the camera device gives it
 *   CameraStandIn -rtp <port> [gop]  sends it as RTP (payload type 96, single NALs and FU-A) to
 *                                    UDP 127.0.0.1:port, as a ./videorelay program does
 */
package pe.pi.camera;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CameraStandIn {

    static final int WMBS = 4;
    static final int HMBS = 3;
    volatile boolean forceKey = true;
    int frame = 0;
    int idrs = 0;
    DatagramSocket ds;
    int port;
    int seq = 0;

    /**
     * bits of one NAL unit's payload, with emulation prevention added at the end
     */
    static class Bits {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    bo.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits align() {
            while (n != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int zeros = 0;
            for (byte b : bo.toByteArray()) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                zeros = (b == 0) ? zeros + 1 : 0;
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    static byte[] sps() {
        return new Bits().u(8, 66).u(8, 0xe0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(WMBS - 1).ue(HMBS - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67);
    }

    static byte[] pps() {
        return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68);
    }

    byte[] idr() {
        Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(idrs & 0xffff).u(1, 0).u(1, 0).ue(0).ue(1);
        for (int mb = 0; mb < WMBS * HMBS; mb++) {
            b.ue(25).align(); // I_PCM
            for (int i = 0; i < 256; i++) {
                b.u(8, 16 + ((i % 16 + mb * 16 + idrs * 4) & 0x7f) + (i / 16) * 4);
            }
            for (int i = 0; i < 128; i++) {
                b.u(8, 128);
            }
        }
        return b.nal(0x65);
    }

    byte[] p() {
        return new Bits().ue(0).ue(5).ue(0).u(4, frame & 15).u(1, 0).u(1, 0).u(1, 0).ue(0).ue(1)
                .ue(WMBS * HMBS).nal(0x41);
    }

    /**
     * the NAL units of the next picture
     */
    byte[][] next() {
        if (forceKey) {
            forceKey = false;
            frame = 0;
            idrs++;
            return new byte[][]{sps(), pps(), idr()};
        }
        frame++;
        return new byte[][]{p()};
    }

    void send(long stamp, boolean mark, byte[] pay, int off, int len, byte... fu) throws IOException {
        ByteArrayOutputStream pk = new ByteArrayOutputStream();
        pk.write(0x80);
        pk.write((mark ? 0x80 : 0) | 96);
        pk.write(seq >> 8);
        pk.write(seq);
        seq = (seq + 1) & 0xffff;
        pk.write(new byte[]{(byte) (stamp >> 24), (byte) (stamp >> 16), (byte) (stamp >> 8), (byte) stamp, 0x12, 0x34, 0x56, 0x78});
        pk.write(fu);
        pk.write(pay, off, len);
        ds.send(new DatagramPacket(pk.toByteArray(), pk.size(), InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws Exception {
        boolean rtp = args[0].equals("-rtp");
        int gop = Integer.parseInt(args.length > (rtp ? 2 : 1) ? args[rtp ? 2 : 1] : "50");
        CameraStandIn cam = new CameraStandIn();
        Thread commands = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String l; (l = in.readLine()) != null;) {
                    System.out.println("camera got " + l);
                    if (l.trim().equals("force_key_frame")) {
                        cam.forceKey = true;
                    }
                }
            } catch (IOException x) {
            }
            if (rtp) {
                System.exit(0); // a relay program ends with its parent
            }
        });
        commands.setDaemon(true);
        commands.start();
        if (rtp) {
            cam.ds = new DatagramSocket();
            cam.port = Integer.parseInt(args[1]);
        }
        OutputStream out = rtp ? null : new FileOutputStream(args[0]);
        long start = System.currentTimeMillis();
        for (int f = 0;; f++) {
            if (f % gop == 0) {
                cam.forceKey = true;
            }
            byte[][] nals = cam.next();
            long stamp = f * 3600L;
            for (int i = 0; i < nals.length; i++) {
                byte[] n = nals[i];
                boolean last = (i == nals.length - 1);
                if (!rtp) {
                    out.write(new byte[]{0, 0, 0, 1});
                    out.write(n);
                } else if (n.length <= 1200) {
                    cam.send(stamp, last, n, 0, n.length);
                } else {
                    for (int off = 1; off < n.length; off += 1200) {
                        int end = Math.min(n.length, off + 1200);
                        cam.send(stamp, last && end == n.length, n, off, end - off, (byte) ((n[0] & 0xe0) | 28),
                                (byte) ((n[0] & 0x1f) | (off == 1 ? 0x80 : 0) | (end == n.length ? 0x40 : 0)));
                    }
                }
            }
            if (out != null) {
                out.flush();
            }
            long wait = start + (f + 1) * 40L - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }
}
