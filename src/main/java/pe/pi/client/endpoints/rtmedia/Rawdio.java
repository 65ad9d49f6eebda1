/*
 * Bridges local sound hardware and an SCTP stream as raw signed 16-bit mono 8 kHz big-endian PCM.
 * The constructor opens and starts the capture and playback lines, each with a 0.5 s buffer, then
 * starts a max-priority thread. That thread reads 100 ms frames of 1600 bytes from the mic and
 * sends them. Binary messages from the stream go to the speaker and are dropped when the buffer
 * lacks room. close shuts both lines, which ends the capture loop, and main runs an echo test that
 * plays captured frames straight back.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;

public class Rawdio implements SCTPByteStreamListener, Runnable {

    

    private final String fname;
    
    private final SCTPStream stream;
    private SourceDataLine play;
    private TargetDataLine rec;
    public static final float SAMPLING_RATE_8K = 8000.0f;

    float sampleRate ;
    private final int bytesPerFrame;
    private final int deep;
    private final Thread recThread;
    private byte[] framebuffR;
    /**
     * Frame length in milliseconds; it sets both the frame size and the capture thread's sleep.
     */
    private final long frameinterval;

    public Rawdio(String label, SCTPStream s) throws Exception {
        fname = label;
        stream = s;

        frameinterval = 100;
        sampleRate = SAMPLING_RATE_8K;
        // 2 bytes × 8000 samples/s × 100 ms / 1000 = 1600 bytes per frame.
        bytesPerFrame = (int) (2 * sampleRate * frameinterval / 1000);
        framebuffR = new byte[bytesPerFrame];
        Log.debug("Rawdio: bytesPerFrame: " + bytesPerFrame);
        deep = 5; // 0.5 sec at 8khz 16 bit mono

        initRec();
        // If playback cannot be opened, the capture line opened just before is closed before
        // rethrowing.
        try {
            initPlay();
        } catch (Exception x) {
            rec.close();
            throw x;
        }
        LineListener listener = (LineEvent event) -> {
            Line line = event.getLine();
            Log.debug("Event " + event.toString() + " on" + line.toString());
        };
        play.addLineListener(listener);
        rec.addLineListener(listener);

        rec.start();
        play.start();
        recThread = new Thread(this);
        recThread.setName(fname + "-rec");
        recThread.setPriority(Thread.MAX_PRIORITY);
        recThread.start();
    }

    public AudioFormat getAudioFormat() {
        // Signed PCM with 16 bits, 1 channel, 2-byte frames and a frame rate equal to the sample
        // rate; the final true selects big-endian.
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,sampleRate,16,1,2,sampleRate, true);
    }

    private void initPlay() throws LineUnavailableException {
        if (play == null) {
            AudioFormat pfmt = getAudioFormat();
            DataLine.Info info = new DataLine.Info(
                    SourceDataLine.class, pfmt, AudioSystem.NOT_SPECIFIED);
            // 1600 × 5 = 8000 bytes, or half a second of audio.
            int playBuffsz = bytesPerFrame * deep;
            play = (SourceDataLine) AudioSystem.getLine(info);
            play.open(pfmt, playBuffsz);
            Log.debug("Rawdio.initPlay(): audioFormat: " + pfmt);
            Log.debug("Rawdio.initPlay(): format: " + play.getFormat());
            Log.debug("Rawdio.initPlay(): buffer size: " + play.getBufferSize());
        }
    }

    private void initRec() throws LineUnavailableException {
        if (rec == null) {
            AudioFormat recfmt = getAudioFormat();
            int recBuffsz = bytesPerFrame * deep;
            DataLine.Info info = null;

            info = new DataLine.Info(TargetDataLine.class, 
                        recfmt, AudioSystem.NOT_SPECIFIED);
            rec = (TargetDataLine) AudioSystem.getLine(info);
            rec.open(recfmt, recBuffsz);
            Log.debug("Rawdio.initRec(): audioFormat: " + recfmt);
            Log.debug("Rawdio.initRec(): format: " + rec.getFormat());
            Log.debug("Rawdio.initRec(): buffer size: " + rec.getBufferSize());
        }
    }

    @Override
    public void onMessage(SCTPStream s, byte[] message) {
        writeBuff(message);
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close(SCTPStream aThis) {
        // The mic loop ends once the capture line is closed.
        rec.close();
        play.close();
    }

    /**
     * Reads exactly one frame, and only when a whole frame is waiting. The same framebuffR array
     * is reused and passed to send on every read. Returns whether another full frame is already
     * buffered.
     */
    private boolean readMic() throws Exception {
        boolean more = false;
        if (rec != null) {
            int av = rec.available();
            int bsz = framebuffR.length;
            if (av >= bsz ) {
                rec.read(framebuffR, 0, bytesPerFrame);
                Log.verb("Rawdio.readMic():  av=" + av + ", bsz=" + bsz);
                send(framebuffR);
                av = rec.available();
                more = (av >= bsz);
            }
        }      
        return more;
    }

    @Override
    public void run() {
        try {
            // A first wait of two frames, 200 ms, lets the capture buffer fill before the first
            // read.
            Thread.sleep(frameinterval * 2);
        } catch (InterruptedException ex) {
            // wakeup
        }

        while (rec.isOpen()) {
            try {
                boolean more = readMic();
                // catch up sooner when more audio is already waiting
                long nap = more? (frameinterval-10): frameinterval;
                Log.verb("Sleep "+nap);
 		Thread.sleep(nap);

            } catch (Exception ex) {
                Log.error("Error " + ex);
                // Closing here closes rec, so the while condition fails and the thread exits.
                close(stream);
            }
        }
    }

    private  int writeBuff(byte[] bs) {
        // A message is written only if all of it fits in the free space, so write does not block;
        // otherwise the whole frame is dropped. The result is always 0.
        int av = play.available();
        if (av >= bs.length) {
            Log.verb("writing audio frame bs="+bs.length+" av="+av);
            play.write(bs, 0, bs.length);
        } else {
            Log.verb("dropping audio frame bs="+bs.length+" av="+av);
        }
        return 0;
    }

    protected void send(byte[] framebuffR) throws Exception{
        // With a null stream, captured frames are discarded unless send is overridden.
        if (stream!=null){
            stream.send(framebuffR);
        }
    }

    public static void main(String argv[]) {
        try {
            Log.setLevel(5);
            Log.debug("Echo test");
            // The override sends each captured frame to onMessage, so the mic is played back
            // through the speaker.
            Rawdio echo = new Rawdio("echo",null){
                @Override
                protected void send(byte[] framebuffR) throws Exception {
                    onMessage(null, framebuffR);
                }
                
            };
        } catch (Exception ex) {
            Log.error(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
