/*
 * Stand-in for the message layer's binary stream callback (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public interface SCTPByteStreamListener extends SCTPStreamListener {

    void onMessage(SCTPStream s, byte[] message);
}
