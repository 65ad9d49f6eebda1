/*
 * Stand-in for the phono RTP audio session (outside library, not served).
 * SRTP on the given socket wired to the sound device, started by the constructor:
 * what arrives is decoded and played at (packet index * frame interval) ms, and each
 * captured frame is sent with the stamp (audio ms * the codec's RTP clock factor).
 */
package com.phono.rtp;

import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.AudioException;
import com.phono.audio.StampedAudio;
import com.phono.srtplight.Log;
import com.phono.srtplight.SRTPProtocolImpl;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Properties;

public class RTPAudioSession {

    private final SRTPProtocolImpl srtp;
    private final PhonoAudioShim audio;
    private final long start = System.currentTimeMillis();
    private volatile boolean ntp;

    public RTPAudioSession(DatagramSocket ds, InetSocketAddress far, int type, PhonoAudioShim audio,
            Properties local, Properties remote, long ssrc) throws AudioException {
        this.audio = audio;
        srtp = new SRTPProtocolImpl((int) ssrc, ds, far, type, local, remote);
        srtp.setSSRC(ssrc);
        srtp.setRTPDataSink((data, stamp, seqno) -> {
            StampedAudio sa = audio.getCleanStampedAudio();
            sa.setStampAndBytes(data, 0, data.length, (int) (seqno * audio.getFrameInterval()));
            try {
                audio.writeStampedAudio(sa);
            } catch (AudioException x) {
                Log.error(x.toString());
            }
        });
        audio.addAudioReceiver((af, avail) -> {
            try {
                StampedAudio sa;
                while ((sa = af.readStampedAudio()) != null) {
                    long ms = ntp ? System.currentTimeMillis() - start : sa.getStamp();
                    srtp.sendPacket(sa.getData(), ms * CodecList.getFac(af.getCodec()), type);
                }
            } catch (Exception x) {
                Log.debug("audio send problem " + x);
            }
        });
        srtp.startrecv();
        audio.startRec();
    }

    /**
     * @param n true to stamp sent frames from the wall clock, false from the audio stamps
     */
    public void setNTP(boolean n) {
        ntp = n;
    }

    public void halt() {
        srtp.terminate();
        audio.stopRec();
    }
}
