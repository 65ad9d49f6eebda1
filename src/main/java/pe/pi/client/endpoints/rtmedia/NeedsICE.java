/*
 * Lets a component receive the SliceConnectJSON it uses for ICE.
 */
package pe.pi.client.endpoints.rtmedia;

import pe.pi.client.small.SliceConnectJSON;

public interface NeedsICE {

    public void setICE(SliceConnectJSON slice);

}
