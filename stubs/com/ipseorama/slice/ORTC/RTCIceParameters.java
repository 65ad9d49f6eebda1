/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Only the ufrag is kept: the engine holds the passwords (addIceCreds), and iceLite is not used.
 */
package com.ipseorama.slice.ORTC;

public class RTCIceParameters {

    final String ufrag;

    public RTCIceParameters(String ufrag, String pwd, boolean iceLite) {
        this.ufrag = ufrag;
    }
}
