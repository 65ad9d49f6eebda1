/*
 * Stand-in for the message layer's stream callbacks (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public interface SCTPStreamListener {

    void onMessage(SCTPStream s, String message);

    void close(SCTPStream s);
}
