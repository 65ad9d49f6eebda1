/*
 * Captures sound-card audio through PhonoAudioShim and sends each encoded frame to every audio
 * sink with its own running sequence number, while incoming audio from the selected source is
 * played back. startListeningA must run first, since it creates the audio object that the other
 * methods use. releaseAudioDevice and reCaptureAudioDevice let go of the device and take it back
 * again, keeping the audio selection across the gap.
 */
package pe.pi.client.av;

import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.AudioException;
import com.phono.audio.AudioReceiver;
import com.phono.audio.StampedAudio;
import com.phono.audio.codec.CodecFace;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.net.SocketException;

/**
 * the audio and video are muxxed together `through this AVb2b AV provided to
 * multiple SSRCs from a single local video input and the sound card
 */
public class AlsaAVMux extends AbstractRTPInAVMux {

    protected PhonoAudioShim audio;
    protected Codec codec;
    private boolean first;
    private long aseqno;

    public AlsaAVMux(int localVideoIn) {
        super(localVideoIn);
    }

    /**
     * Switching source resets an Opus decoder so the new stream starts from a fresh decoder state.
     */
    @Override
    public void setSelectedAudio(String id) {
        super.setSelectedAudio(id);
        CodecFace opus = audio.getCodec(this.audio.getCodec());
        if (opus instanceof PureOpusCodec) {
            PureOpusCodec c = (PureOpusCodec) opus;
            c.decoderReset();
        }
        Log.debug("selected audio source is " + id);
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        Log.debug("AlsaSrtp init");

        this.audio = new PhonoAudioShim();
        /** 
         * set EC on or off
         */
        audio.setAudioProperty("doEC", ec ? "true" : "false");
        CodecList codecList = new CodecList(this.audio);

        // Takes the codec whose name equals getAcodec(), falling back to the first one listed.
        Codec codecs[] = codecList.getCodecs();
        codec = codecs[0];
        for (Codec c : codecs) {
            Log.debug("Codec name " + c.name);
            if (this.getAcodec().equals(c.name)) {
                codec = c;
                break;
            }
        }
        int packetsPerSecond = 100;
        this.audio.init(codec.iaxcn, packetsPerSecond);

        // Each callback drains every frame available; the RTP timestamp is the frame stamp times
        // the codec factor, and one sequence number is shared by all sinks for that frame.
        AudioReceiver ar = (af, avail) -> {
            if (this.first) {
                this.first = false;
            }
            try {
                StampedAudio sa = af.readStampedAudio();
                while (sa != null) {
                    int fac = CodecList.getFac(af.getCodec());
                    long stamp = sa.getStamp();
                    long ts = stamp * fac;
                    long lseqno = aseqno;

                    byte[] pay = sa.getData();
                    Log.verb("sending packet to " + aall.length + " audio endpoints");
                    // As for video, the last sink may take the original buffer; other modifying
                    // sinks get their own fresh copy.
                    RTPMarkedDataSink last = (aall.length > 0 ? aall[aall.length - 1] : null);
                    try {
                        for (RTPMarkedDataSink s : aall) {
                            if (s != null) {
                                byte mp[] = pay;
                                if (s != last && (s instanceof DirtyMarkedRTPDataSink)) {
                                    mp = new byte[pay.length];
                                    System.arraycopy(pay, 0, mp, 0, pay.length);
                                }
                                s.dataPacketReceived(mp, ts, lseqno, 0);
                            } else {
                                Log.warn("Hole in the audio relay list ");
                            }
                        }
                    } catch (Throwable x) {
                        Log.debug("problem with audio relay " + x.getMessage());
                    }
                    // The counter advances even when there are no sinks, so numbering follows the
                    // captured frames.
                    aseqno++;
                    sa = af.readStampedAudio();
                }
            } catch (Exception ex) {
                Log.error(ex.toString());
            }
        };
        this.audio.addAudioReceiver(ar);
        this.audio.startRec();
    }

    /**
     * Saves the selection and sets NONE, so audioSink drops incoming audio while the device is
     * released.
     */
    public void releaseAudioDevice() {
        if (!this.selectedAudio.equalsIgnoreCase(NONE)) {
            cachedAudioSelection = selectedAudio;
            this.selectedAudio = NONE;
        }
        this.audio.unInit();
    }

    /**
     * Reuses the codec chosen in startListeningA; the saved selection comes back only if it is
     * still NONE, so a selection made during the release wins.
     */
    public void reCaptureAudioDevice() throws AudioException {
        if (codec != null) {
            int packetsPerSecond = 100;

            this.audio.init(codec.iaxcn, packetsPerSecond);
            this.audio.startRec();
            if (this.selectedAudio.equalsIgnoreCase(NONE)) {
                this.selectedAudio = cachedAudioSelection; //back to previous state.
            }
        } else {
            throw new IllegalStateException("codec not set in original init()");
        }
    }

    byte[] empty = new byte[0];

    /**
     * Only audio from the selected source is played. The stamp comes from the sequence number:
     * seqno 5 with a 10 frame interval gives 50.
     */
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        if (from.equalsIgnoreCase(selectedAudio)) {
            Log.verb("audio seqno =" + seqno + " rtp stamp =" + stamp);
            StampedAudio sa = this.audio.getCleanStampedAudio();

            //TODO - rebuild the timestamp based on clock source over there....
            //Currently assuming as we received it, then we play it, BAD, BAD ....
            int istamp = ((int) seqno) * this.audio.getFrameInterval();
            sa.setStampAndBytes(data, 0, data.length, istamp);
            try {
                audio.writeStampedAudio(sa);
            } catch (AudioException ex) {
                Log.error(ex.toString());
            }
        }
    }

    /**
     * Passes NONE as the source, so silence plays only while no source is selected; a new buffer
     * is all zeros, and one of equal length is reused.
     */
    protected void maybeWriteSilence(long stamp, long seqno, int length) {
        if (length != empty.length) {
            empty = new byte[length];
        }
        audioSink(NONE, empty, stamp, seqno);
    }


    /**
     * Uses the Opus codec's own rate when present, else 48000.
     */
    public String getAudioSampleRate() {
        String ret = String.valueOf( 48000 );
        CodecFace opus = audio.getCodec(this.audio.getCodec());
        if (opus instanceof PureOpusCodec) {
            PureOpusCodec c = (PureOpusCodec) opus;
            ret = c.PHONOSAMPLERATE.Value + "";
        }
        return ret;
    }

    /**
     * Frame interval of the codec currently set on the audio object.
     */
    public String getAudioPtime() {
        CodecFace codec = audio.getCodec(this.audio.getCodec());
        return codec.getFrameInterval() + "";
    }
}
