/*
 * Stand-in for the phonefromhere IAX phone (outside library, not served). Plain: it keeps its
 * settings and talks to no PBX.
 */
package com.phonefromhere.plain.iax;

import com.phonefromhere.plain.iax.net.TransmitterReceiver;
import com.phonefromhere.softphone.GenericSoftphone;

public class ExamplePhoneIax extends GenericSoftphone {

    protected TransmitterReceiver _transmitter;
    protected String host;
    protected String username;
    protected String password;

    public void initialize() {
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
