/*
 * Stand-in for the phono API's codec description (outside library, not served).
 */
package com.phono.api;

public class Codec {

    public final String name;
    public final long iaxcn;

    public Codec(String name, long iaxcn) {
        this.name = name;
        this.iaxcn = iaxcn;
    }
}
