/*
 * Takes video from RTP packets arriving on a local UDP port and pushes each payload into the
 * shared video fan-out.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.RTPProtocolImpl;

import java.net.DatagramSocket;
import java.net.SocketException;

public abstract class AbstractRTPInAVMux extends AbstractAVMux {

    private final int lvin;
    private RTPProtocolImpl inrtp;

    public AbstractRTPInAVMux(int localVideoIn) {
        super();
        this.lvin = localVideoIn;
    }

    public void startListeningV() throws SocketException, AudioException {

        // Uses getIndex() for the long sequence number passed on instead of the 16-bit char value
        // given to deliverPayload.
        inrtp = new RTPProtocolImpl(lvin, new DatagramSocket(lvin), null, this.getVtype()) {
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
		long seqno = this.getIndex();
                vDeliverPayload(payload, stamp, ssrc, seqno, mark);
            }
        };
        inrtp.setRealloc(true);
        inrtp.startrecv();
    }
}
