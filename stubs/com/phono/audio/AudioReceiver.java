/*
 * Stand-in for the phono audio library's capture callback (outside library, not served).
 * Called on the capture thread when encoded frames can be read with readStampedAudio().
 */
package com.phono.audio;

import com.phono.applet.audio.phone.PhonoAudioShim;

public interface AudioReceiver {

    void newAudioDataReady(PhonoAudioShim af, int avail);
}
