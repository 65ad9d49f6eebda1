/*
 * RTPRepeater fixed to localhost that sends to port lout with payload type ptype.
 */
package pe.pi.client.av;

import java.net.SocketException;

public class LocalRTPRepeater extends RTPRepeater {

    public LocalRTPRepeater(int lout, int ptype) throws SocketException {
        super("localhost", lout, ptype);
    }

}
