/*
 * Stand-in for the slice ICE library (outside library, not served).
 * Nothing is kept: host candidates are always gathered and ICE servers are never contacted.
 */
package com.ipseorama.slice.ORTC;

import com.ipseorama.slice.ORTC.enums.RTCIceGatherPolicy;
import java.util.List;

public class RTCIceGatherOptions {

    public void setGatherPolicy(RTCIceGatherPolicy p) {
    }

    public void setIceServers(List<RTCIceServer> s) {
    }
}
