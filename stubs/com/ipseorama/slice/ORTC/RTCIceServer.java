/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Nothing is kept: the stand-in never contacts an ICE server.
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCIceCredentialType;
import java.net.URI;
import java.util.List;

public class RTCIceServer {

    public RTCIceServer(List<URI> urls, String username, String credential, RTCIceCredentialType credentialType) {
    }
}
