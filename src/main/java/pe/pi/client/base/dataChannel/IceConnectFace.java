package pe.pi.client.base.dataChannel;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * ICE plus DTLS for one session, as driven by the JSON signalling.
 */
public interface IceConnectFace {

    public void haveLocalCandy(boolean b);

    public void startIce();

    public void setFarFingerprint(String ffp);

    public String getFarFingerprint();

    /**
     * rufrag and rpass are the far side's ICE username fragment and password.
     */
    public void buildIce(String rufrag, String rpass) throws InterruptedException, IllegalArgumentException, IOException;

    /**
     * Every field is passed as a string; a field missing from the message arrives as null.
     */
    public void addCandidate(String foundation, String component, String protocol, String priority, String ip, String port, String type, String raddr, String rport);

    public List getCandidates();

    public String getUfrag();

    public String getPass();

    public String getPrint();

    public void setAssociationListener(AssociationListener al);

    /**
     * True makes us the DTLS client.
     */
    public void setDtlsClientRole(boolean b);

    public boolean getDtlsClientRole();

    public void setOfferer(boolean b);

    public void setCleanup(Runnable clean);

    public void startCandidateTrickle(Consumer<Object> cons);

    public boolean isAssociated();

    public void stop();
}
