/*
 * Stand-in for the message layer's association callbacks (outside library, not served).
 */
package pe.pi.sctp4j.sctp;

public interface AssociationListener {

    void onAssociated(Association a);

    void onDisAssociated(Association a);

    void onDCEPStream(SCTPStream s, String label, int type) throws Exception;

    void onRawStream(SCTPStream s);
}
