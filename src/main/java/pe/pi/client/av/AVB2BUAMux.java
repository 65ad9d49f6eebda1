package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.net.SocketException;

/**
 * the audio and video are muxxed together via SSRC seperately as they come in
 * However - they are sent out on different references as avMux doesn't know
 * what SSRCs we have.
 */
public class AVB2BUAMux extends AbstractRTPInAVMux {

    public AVB2BUAMux(int localVideoIn) {
        super(localVideoIn);
        setMaxSubs(2);
    }

    /**
     * Relays incoming audio to every audio sink except the one whose name matches the sender, so a
     * party never hears itself.
     */
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        // Sinks are matched by toString(), so an audio sink's name must take the form "a->" plus
        // the sender id.
        String afrom = "a->" + from;
        Log.verb("audio from " + afrom);
        for (RTPMarkedDataSink s : aall) {
            if (s != null) {
                String ato = s.toString();
                if (ato.equals(afrom)) {
                    Log.verb("don't echo to " + ato);
                    // don't loop - if you need this done another way - multiply the stream locally.
                } else {
                    Log.verb("sending audio to " + ato);
                    s.dataPacketReceived(data, stamp, seqno, 0);
                }
            }
        }
    }


    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        Log.debug("Nothing to start !");
    }
    @Override
    public String getAudioSampleRate() {
        return String.valueOf(48000); 
    }
    @Override
    public String getAudioPtime() {
        return String.valueOf(10); 
    }
}
