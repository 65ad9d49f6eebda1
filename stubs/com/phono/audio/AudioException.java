/*
 * Stand-in for the phono audio library's exception (outside library, not served).
 */
package com.phono.audio;

public class AudioException extends Exception {

    public AudioException(String message) {
        super(message);
    }

    public AudioException(String message, Throwable cause) {
        super(message, cause);
    }
}
