/*
 * Stand-in for the phonefromhere IAX softphone's exception (outside library, not served).
 */
package com.phonefromhere.softphone;

public class AudioException extends Exception {

    public AudioException(String message) {
        super(message);
    }
}
