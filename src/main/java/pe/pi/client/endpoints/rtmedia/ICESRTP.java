package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.SRTPProtocolImpl;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Properties;

import pe.pi.client.small.CandidateTransport;
import pe.pi.client.small.SliceConnectJSON;

/**
 * SRTP carried on the ICE transport: there is no socket of its own. Packets go out through the
 * slice's CandidateTransport, and the transport's RTP handler hands inbound packets to
 * parseICEPacket, which decrypts them and calls deliverPayload on the calling thread.
 */
public class ICESRTP extends SRTPProtocolImpl implements NeedsICE {

    private SliceConnectJSON _slice;

    public ICESRTP(int id, int type, Properties local, Properties remote) {
        super(id, null, null, type, local, remote);
    }

    @Override
    public void setICE(SliceConnectJSON slice) {
        _slice = slice;
    }

    /**
     * dp must be a private copy of one SRTP packet of this context's payload type.
     */
    public void parseICEPacket(DatagramPacket dp) throws IOException {
        parsePacket(dp);
    }

    /**
     * Throws EOFException once terminated or when the transport is gone, which the relays take as
     * the far side having left.
     */
    @Override
    public void sendToNetwork(byte[] pkt) throws IOException {
        if (_slice == null) {
            throw new IOException("no ICE set");
        }
        CandidateTransport cdt = _slice.getCDT();
        if (finished() || cdt == null) {
            throw new EOFException("ICE transport gone");
        }
        cdt.send(pkt, 0, pkt.length);
    }

    @Override
    public boolean finished() {
        return super.finished() || (_slice != null && (_slice.getCDT() == null || _slice.getCDT().getTransport() == null));
    }
}
