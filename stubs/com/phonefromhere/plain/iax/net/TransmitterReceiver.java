/*
 * Stand-in for the phonefromhere IAX network end (outside library, not served). Plain: it keeps
 * the PBX host name and opens nothing.
 */
package com.phonefromhere.plain.iax.net;

import java.io.IOException;

public class TransmitterReceiver {

    private final String host;

    public TransmitterReceiver(String host) throws IOException {
        this.host = host;
    }
}
