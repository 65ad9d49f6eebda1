/*
 * Video-in mux that also holds an IAX transmitter/receiver for the given host, available through
 * getIAXTrans. It has no local audio path and reports fixed 48000 Hz audio with 20 ms packets.
 */
package pe.pi.client.av;

import com.phonefromhere.plain.iax.net.TransmitterReceiver;
import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.SocketException;

public class IAXAVMux extends AbstractRTPInAVMux {

    private final TransmitterReceiver iaxtrans;

    public IAXAVMux(int localVideoIn, String iaxhost) throws IOException {
        super(localVideoIn);

        iaxtrans = new TransmitterReceiver(iaxhost);

    }

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        // Audio does not pass through the shared sink here, so every call is rejected.
        throw new UnsupportedOperationException("No common audio sink");
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        Log.debug("No audio listener on mux side");
    }

    @Override
    public String getAudioSampleRate() {
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "20";
    }

    public TransmitterReceiver getIAXTrans() {
        return iaxtrans;
    }
}
