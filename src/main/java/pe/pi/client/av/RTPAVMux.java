/*
 * Local A/V mux on loopback ports. startListeningA opens an RTP receiver on lain whose payloads go
 * through aDeliverPayload to every audio relay, and, when laout is positive, a sender to
 * localhost:laout that audioSink uses. Captured video sets havevideo, after which aDeliverPayload
 * compares audio and video clocks.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPProtocolImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 *
 * a class for local a/v based on addresses and ports
 */
public class RTPAVMux extends AbstractRTPInAVMux {

    private RTPProtocolImpl inArtp;
    private RTPProtocolImpl outArtp;
    private final int lain;
    /**
     * Payload type read at construction; audioSink sends with this value.
     */
    private int latype;
    private final int laout;

  

    public RTPAVMux(int localVideoIn, int localAudioIn, int localAudioOut) {
        super(localVideoIn);
        lain = localAudioIn;
        latype = getAtype();
        laout = localAudioOut;
    }

    public RTPAVMux(int localVideoIn, int localAudioIn) {
        this(localVideoIn, localAudioIn, 0);
    }

   

    /**
     * Forwards audio to the local output only from the selected source. Packets arriving before
     * startListeningA has made outArtp, or with laout of 0, are dropped.
     */
    public void audioSink (String from, byte[] data, long stamp, long seqno) {
        if (from.equalsIgnoreCase(selectedAudio) && (outArtp != null)) {
              Log.verb("audio seqno =" + seqno + " rtp stamp =" + stamp);
              Log.verb("forward inbound audio from " + from);
            try {
                outArtp.sendPacket(data, stamp,  latype , false);

            } catch (IOException ex) {
                Log.warn("problem sending audio to local sink");
            }

        } else {
            Log.verb("drop inbound audio from " + from);
        }
    }
    
    /**
     * Counts audio packets delivered before the first video capture.
     */
    int ahead = 0;
    boolean havevideo = false;
    /**
     * Reused copy buffer for dirty sinks, reallocated only when the payload length changes.
     */
    byte [] amp = new byte[0];
    
    protected void aDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
       
        if (!havevideo) {
            ahead++;
            Log.verb("audio is ahead by " + ahead);
        } else {
        	// Seconds between clocks, taken as 90 kHz video and 48 kHz audio: video 180000 and
        	// audio 86400 give 2.0 - 1.8 = 0.2, which is logged because it exceeds 0.1.
        	double delta = (videotimestamp.longValue()/90000.0 - stamp/48000.0);
        	if (Math.abs(delta) > .1) Log.verb("video - audio is  " + delta);
        }
        
        // The last sink gets the original payload. Earlier dirty sinks get the copy in amp, so any
        // change they make does not reach later sinks.
        RTPMarkedDataSink last = (aall.length>0)?aall[aall.length-1]:null;
        for (RTPMarkedDataSink s : aall) {
            // Failures are caught per sink, so the remaining sinks still receive the packet.
            try {
                if (s != null) {
                    byte[] p = payload;
                    if ((s != last)&&(s instanceof DirtyMarkedRTPDataSink)) {
                        if (amp.length != payload.length) {
                            amp = new byte[payload.length];
                        }
                        System.arraycopy(payload, 0, amp, 0, payload.length);
                        p = amp;
                        
                    }
                    Log.verb("sending " + payload.length+" bytes to audio " + s.toString());
                    s.dataPacketReceived(p, stamp, seqno, mark);
                } else {
                    Log.warn("Hole in the audio relay list ");
                }
            } catch (Throwable ex) {
                Log.debug("relay problem " + ex.getMessage());
            }
        }

    }

    public void startListeningA(boolean echoCanceler) throws SocketException, AudioException {
        inArtp = new RTPProtocolImpl(lain, new DatagramSocket(lain),null, getAtype()){

                            
                            @Override
                            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                                long seqno = getIndex();
                                RTPAVMux.this.aDeliverPayload(payload, stamp, ssrc, seqno, mark);
                            }
                            
                        };
        inArtp.setRealloc(true); // as we deliver to multiple relays
        inArtp.startrecv(); 
        Log.debug("starting audio listener on " + lain);

        // The sender is created only when an output port was given; otherwise outArtp stays null
        // and audioSink drops everything.
        if (laout > 0) {
            InetSocketAddress loc = new InetSocketAddress("localhost", laout);
            outArtp = new RTPProtocolImpl(laout, new DatagramSocket(), loc, getAtype());
            Log.debug("starting audio sender on " + laout);
            
        }
    }
 /**
  * The first captured video frame switches aDeliverPayload from counting to clock comparison.
  */
 @Override
    protected void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        super.capture(payload, stamp, ssrc, seqno, mark);
        havevideo = true;
    }
    
    
    
    @Override
    public String getAudioSampleRate() {
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "20"; 
    }
}
