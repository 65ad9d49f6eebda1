package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.util.PiBWEProc;

/**
 * Video from a V4L2 camera whose H.264 encoder is already set up (e.g. with v4l2-ctl
 * --set-fmt-video=...,pixelformat=H264), read from the device as an Annex B byte stream and
 * packetised as RFC 6184 packetization-mode 1. There is no audio source.
 */
public class V4l2InAVMux extends AbstractAVMux {

    static final int MTU = 1200;
    private final String device;
    /**
     * A fresh random SSRC for each mux, used for every packet it sends.
     */
    private final int ssrc = new Random().nextInt();
    private long index = 1;
    private long stamp;
    private boolean newAU = true;
    private boolean spsInAU;
    private byte[] sps;
    private byte[] pps;

    /**
     * The device path is checked here so a missing or unreadable camera fails at construction
     * rather than later in the reader thread.
     */
    public V4l2InAVMux(String device) throws IOException {
        super();
        if (!Files.isReadable(Paths.get(device))) {
            throw new IOException("camera " + device + " is missing or not readable");
        }
        this.device = device;
    }

    @Override
    public void setBweSetter(BweSetter b) {
        // A PiBWEProc is told the camera path before it is installed.
        if (b instanceof PiBWEProc) {
            ((PiBWEProc) b).setDevice(device);
        }
        super.setBweSetter(b);
    }

    @Override
    public void startListeningV() throws SocketException, AudioException {
        final InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(device));
        } catch (IOException x) {
            throw new AudioException("can't open camera " + device + " " + x.getMessage());
        }
        // The reader runs on its own daemon thread, so it never keeps the JVM alive; end of stream
        // or a read error only gets logged.
        Thread t = new Thread(() -> {
            try {
                readNals(in);
                Log.warn("camera " + device + " ended");
            } catch (IOException x) {
                Log.error("camera " + device + " failed " + x.getMessage());
            }
        }, "v4l2-" + device);
        t.setDaemon(true);
        t.start();
    }

    /**
     * splits the byte stream at its 00 00 01 start codes
     */
    void readNals(InputStream in) throws IOException {
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        int zeros = 0;
        int b;
        // Zero bytes are held back until we know whether they are part of a start code. A four
        // byte 00 00 00 01 also matches because zeros >= 2, and its extra zero is dropped.
        while ((b = in.read()) != -1) {
            if (b == 0) {
                zeros++;
                continue;
            }
            if (b == 1 && zeros >= 2) {
                if (nal.size() > 0) {
                    nal(nal.toByteArray());
                }
                nal.reset();
            } else {
                // Zeros not followed by 01 belong to the NAL and are written back, so 00 00 03
                // sequences reach RTP unchanged.
                for (; zeros > 0; zeros--) {
                    nal.write(0);
                }
                nal.write(b);
            }
            zeros = 0;
        }
        // Zeros still held back at the end of the stream are not written.
        if (nal.size() > 0) {
            nal(nal.toByteArray());
        }
    }

    /**
     * One access unit per picture: its NALs share a 90 kHz stamp and its slice carries the mark.
     * The last SPS and PPS are sent again before any IDR that comes without them.
     */
    void nal(byte[] n) {
        // n is never empty here, because readNals only passes NALs of non-zero size.
        int type = n[0] & 0x1f;
        if (newAU) {
            // nanoTime / 100000 counts 0.1 ms steps, and times 9 gives 90 kHz ticks. For example,
            // 1 s is 10000 steps, or 90000 ticks.
            stamp = (System.nanoTime() / 100000L) * 9;
            newAU = false;
            spsInAU = false;
        }
        if (type == 7) {
            sps = n;
            spsInAU = true;
        } else if (type == 8) {
            pps = n;
        } else if (type == 5 && !spsInAU && sps != null && pps != null) {
            packetise(sps, 0);
            packetise(pps, 0);
        }
        // Each slice (type 1 or 5) closes the access unit, so one slice is taken to be one
        // picture. The next NAL gets a new stamp.
        boolean vcl = (type == 1 || type == 5);
        packetise(n, vcl ? 1 : 0);
        newAU = vcl;
    }

    void packetise(byte[] n, int mark) {
        // A NAL that fits goes as a single NAL unit packet.
        if (n.length <= MTU) {
            vDeliverPayload(n, stamp, ssrc, index++, mark);
            return;
        }
        // FU-A
        for (int off = 1; off < n.length; off += MTU) {
            int end = Math.min(n.length, off + MTU);
            byte[] fu = new byte[2 + end - off];
            // The FU indicator keeps the F and NRI bits with type 28. The FU header carries S
            // (0x80) on the first fragment, E (0x40) on the last, and the NAL type.
            fu[0] = (byte) ((n[0] & 0xe0) | 28);
            fu[1] = (byte) ((n[0] & 0x1f) | (off == 1 ? 0x80 : 0) | (end == n.length ? 0x40 : 0));
            System.arraycopy(n, off, fu, 2, end - off);
            // Only the last fragment can carry the mark.
            vDeliverPayload(fu, stamp, ssrc, index++, (end == n.length) ? mark : 0);
        }
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        Log.debug("No audio source on a camera mux");
    }

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        // no audio output: the far side's audio is dropped
    }

    @Override
    public String getAudioSampleRate() {
        // Reported even though this mux has no audio source.
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "20";
    }
}
