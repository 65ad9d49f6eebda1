/*
 * Association listener that can also receive the SliceConnectJSON of the connection, which App's
 * wrapper passes when it has one.
 */
package pe.pi.client.small;

import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;

public interface ICEAssociationListener extends AssociationListener {

    public void onAssociated(Association a, SliceConnectJSON ice);

}
