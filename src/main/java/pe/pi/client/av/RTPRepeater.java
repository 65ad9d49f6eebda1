package pe.pi.client.av;

import com.phono.srtplight.Log;
import com.phono.srtplight.RTPProtocolImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;

/**
 * RTPRepeater expects to push packets along Even though it is a sink of data,
 * data sink makes no sense for the purposes of this class it is perfect for
 * plugging in as a relay for the AVMuxes
 */
public class RTPRepeater implements RTPMarkedDataSink {

    private final PRTPP outrtp;
    private final int type;
    private final String name;

    @Override
    public Map getStatsMap() {
        return null;
    }

    class PRTPP extends RTPProtocolImpl {

        public PRTPP(int id, DatagramSocket ds, InetSocketAddress far, int type) {
            super(id, ds, far, type);
        }

        /**
         * Whatever type is passed in is ignored; the repeater's own payload type is always used.
         */
        public void psendPacket(byte[] payload, long stamp, char seqno, int t, boolean mark) throws IOException {
            sendPacket(payload, stamp, seqno, RTPRepeater.this.type, mark);
        }

    }

    public RTPRepeater(String host, int port, int ptype) throws SocketException {
        type = ptype;
        InetSocketAddress far = new InetSocketAddress(host, port);
        outrtp = new PRTPP(port, new DatagramSocket(), far, type);
        name = "rtp://" + far.toString();
    }

    @Override
    public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
        try {
            // The extended index is cut to 16 bits here, which brings back RTP sequence
            // wraparound.
            outrtp.psendPacket(payload, stamp, (char) seq, type, (mark == 1));
        } catch (Throwable ex) {
            Log.debug("Can't send packet");
        }
    }

    @Override
    public void setSSRC(long ss) {
        outrtp.setSSRC(ss);
    }

}
