/*
 * Stand-in for the phono audio shim (outside library, not served).
 * The sound device through javax.sound.sampled: 16-bit signed mono PCM at the Opus
 * rate, captured in frames of the codec's interval, encoded, and handed to the
 * receivers; frames written are decoded and played, scaled by the gain. No echo
 * canceller. Lines are opened by init (playback starts there), so a missing device
 * shows as an AudioException from init.
 */
package com.phono.applet.audio.phone;

import com.phono.audio.AudioException;
import com.phono.audio.AudioReceiver;
import com.phono.audio.StampedAudio;
import com.phono.audio.codec.CodecFace;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class PhonoAudioShim {

    private final Properties props = new Properties();
    private final List<AudioReceiver> receivers = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<StampedAudio> recorded = new ConcurrentLinkedQueue<>();
    private long codecId;
    private PureOpusCodec codec;
    private TargetDataLine rec;
    private SourceDataLine play;
    private volatile Thread recThread;
    private volatile float gain = 1.0f;
    private long lastPlayed = Long.MIN_VALUE;

    /**
     * Appends the JSON member "mixers" (no braces): name, description, vendor and the
     * counts of source and target lines of each mixer Java Sound offers.
     */
    public static void getMixersJSON(StringBuffer sb) {
        JsonArrayBuilder a = Json.createArrayBuilder();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(mi);
            a.add(Json.createObjectBuilder().add("name", mi.getName()).add("description", mi.getDescription())
                    .add("vendor", mi.getVendor()).add("sources", m.getSourceLineInfo().length)
                    .add("targets", m.getTargetLineInfo().length));
        }
        sb.append("\"mixers\":").append(a.build().toString()).append("\n");
    }

    public void setAudioProperty(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * Makes the codec and opens the capture and playback lines. The frame interval is
     * the codec's (PureOpusCodec.FRAMEINTERVAL), whatever packetsPerSecond says.
     */
    public synchronized void init(long id, int packetsPerSecond) throws AudioException {
        unInit();
        codecId = id;
        codec = new PureOpusCodec();
        AudioFormat f = new AudioFormat(codec.getSampleRate(), 16, 1, true, false);
        int bsz = codec.getFrameSize() * 2 * 10;
        try {
            rec = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, f));
            rec.open(f, bsz);
            play = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, f));
            play.open(f, bsz);
            play.start();
        } catch (LineUnavailableException | IllegalArgumentException x) {
            unInit();
            throw new AudioException("no sound device for " + f, x);
        }
    }

    public synchronized void unInit() {
        stopRec();
        if (rec != null) {
            rec.close();
        }
        if (play != null) {
            play.close();
        }
        rec = null;
        play = null;
    }

    public void addAudioReceiver(AudioReceiver r) throws AudioException {
        receivers.add(r);
    }

    public synchronized void startRec() throws AudioException {
        if (rec == null) {
            throw new AudioException("init has not opened a capture line");
        }
        if (recThread == null) {
            TargetDataLine line = rec;
            PureOpusCodec c = codec;
            line.start();
            recThread = new Thread(() -> capture(line, c), "PhonoAudioShim-rec");
            recThread.start();
        }
    }

    private void capture(TargetDataLine line, PureOpusCodec c) {
        byte[] b = new byte[c.getFrameSize() * 2];
        short[] pcm = new short[c.getFrameSize()];
        long start = System.currentTimeMillis();
        int stamp = 0;
        while (recThread == Thread.currentThread() && line.read(b, 0, b.length) == b.length) {
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            try {
                StampedAudio sa = new StampedAudio();
                byte[] e = c.encode(pcm);
                sa.setStampAndBytes(e, 0, e.length, stamp);
                recorded.add(sa);
            } catch (AudioException x) {
                Log.error(x.toString());
            }
            stamp += c.getFrameInterval();
            for (AudioReceiver r : receivers) {
                r.newAudioDataReady(this, recorded.size());
            }
            // a device without a clock (the null device) hands samples over at once
            long ahead = start + stamp - System.currentTimeMillis();
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException x) {
                    break;
                }
            }
        }
        Log.debug("capture ended");
    }

    public StampedAudio readStampedAudio() throws AudioException {
        return recorded.poll();
    }

    public void stopRec() {
        TargetDataLine line = rec;
        recThread = null;
        if (line != null) {
            line.stop();
        }
    }

    public void stopPlay() {
        SourceDataLine line = play;
        if (line != null) {
            line.stop();
        }
    }

    public void destroy() {
        unInit();
        receivers.clear();
    }

    public long getCodec() {
        return codecId;
    }

    public CodecFace getCodec(long id) {
        return id == codecId ? codec : null;
    }

    public StampedAudio getCleanStampedAudio() {
        return new StampedAudio();
    }

    public int getFrameInterval() {
        PureOpusCodec c = codec;
        return c == null ? PureOpusCodec.FRAMEINTERVAL : c.getFrameInterval();
    }

    /**
     * Decodes the frame and plays it, scaled by the gain. A frame stamped no later than
     * the last one played (and less than a second behind it) is late and dropped; one
     * further back is taken as a new source. A frame the playback buffer has no room
     * for is dropped, so this never blocks.
     */
    public synchronized void writeStampedAudio(StampedAudio sa) throws AudioException {
        if (play == null) {
            throw new AudioException("init has not opened a playback line");
        }
        long st = sa.getStamp();
        if (st <= lastPlayed && lastPlayed - st < 1000) {
            Log.verb("late frame at " + st + " ms dropped");
            return;
        }
        lastPlayed = st;
        short[] pcm = codec.decode(sa.getData());
        ByteBuffer bb = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) {
            bb.putShort((short) Math.max(-32768, Math.min(32767, s * gain)));
        }
        if (play.available() >= bb.capacity()) {
            play.write(bb.array(), 0, bb.capacity());
            Log.verb("played frame at " + st + " ms, " + pcm.length + " samples");
        } else {
            Log.verb("no room to play frame at " + st + " ms");
        }
    }

    public void setGain(float g) {
        gain = g;
        Log.debug("playback gain " + g);
    }
}
