/*
 * Stand-in for the message layer's stream (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public abstract class SCTPStream {

    private final Association _ass;
    private final Integer _sno;
    private volatile String _label;
    private volatile SCTPStreamListener _sl;

    public SCTPStream(Association a, Integer id) {
        _ass = a;
        _sno = id;
    }

    public abstract void send(String message) throws Exception;

    public abstract void send(byte[] message) throws Exception;

    /**
     * True while data sent here reaches the far side's listener.
     */
    public abstract boolean OutboundIsOpen();

    public abstract void close();

    public Association getAssociation() {
        return _ass;
    }

    public Integer getNum() {
        return _sno;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public SCTPStreamListener getSCTPStreamListener() {
        return _sl;
    }

    public void setSCTPStreamListener(SCTPStreamListener l) {
        _sl = l;
    }
}
