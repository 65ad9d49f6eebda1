package pe.pi.client.small;

import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;

/**
 * Adds nothing; it passes the screen and JSON connection to ApplicationEndpointMaker.
 */
class Thing2AssociationListener extends ApplicationEndpointMaker {
    public Thing2AssociationListener(SmallScreen lq,IceConnectJSON e) {
        super(lq, e);
    }
}
