/*
 * Stand-in for the message layer's "far side acknowledged our stream" callback (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public interface SCTPOutboundStreamOpenedListener extends SCTPStreamListener {

    void opened(SCTPStream s);
}
