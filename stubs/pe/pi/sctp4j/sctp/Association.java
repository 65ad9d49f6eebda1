/*
 * Stand-in for the message layer's association (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public abstract class Association {

    /**
     * Opens an outbound stream with this label and returns at once, before the far side acks.
     */
    public abstract SCTPStream mkStream(String label) throws Exception;

    public abstract String getPeerId();
}
