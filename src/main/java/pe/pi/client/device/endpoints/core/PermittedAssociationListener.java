package pe.pi.client.device.endpoints.core;

import org.bouncycastle.tls.crypto.TlsCertificate;
import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * An association listener that is told who the far peer is before onAssociated.
 * Order: setCert, setFarFinger, verifiedFarCert, then onAssociated.
 */
public interface PermittedAssociationListener extends AssociationListener {

    /**
     * Gives the far certificate ahead of onAssociated, which uses it to decide on a new master.
     */
    void verifiedFarCert(TlsCertificate farCert);

    /**
     * PermittedEndpointMaker casts this to JksCertMaker, so any other holder fails there.
     */
    void setCert(CertHolder ours);

    void setFarFinger(String farColonPrint);
}
