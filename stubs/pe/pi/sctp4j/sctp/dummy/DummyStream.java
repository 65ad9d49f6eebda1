/*
 * Stand-in for the message layer's detached stream (outside library, not served): sends go nowhere.
 */
package pe.pi.sctp4j.sctp.dummy;

import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;

public class DummyStream extends SCTPStream {

    public DummyStream(Association a, Integer id) {
        super(a, id);
    }

    @Override
    public void send(String message) throws Exception {
    }

    @Override
    public void send(byte[] message) throws Exception {
    }

    @Override
    public boolean OutboundIsOpen() {
        return false;
    }

    @Override
    public void close() {
    }
}
