/*
 * Passes a small screen and JSON ICE connection unchanged to ApplicationEndpointMaker, adding no
 * behaviour of its own.
 */
package pe.pi.client.small;

import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;

class ScreenAssociationListener extends ApplicationEndpointMaker {
    public ScreenAssociationListener(SmallScreen screen,IceConnectJSON ic) {
        super(screen, ic);
    }
}
