/*
 * Stand-in for the phonefromhere softphone (outside library, not served). Plain: it places no
 * call on any network, since the PBX it would talk to is not rebuilt; dial only marks the call up
 * and starts the audio side.
 */
package com.phonefromhere.softphone;

import com.phono.srtplight.Log;

public abstract class GenericSoftphone {

    public static final long OPUS = 1L << 32;
    protected AudioFace audioFace;
    private boolean inCall;
    private boolean muted;

    public void setAudioFace(AudioFace af) {
        audioFace = af;
    }

    public void dial(String number, String callerNumber, String callerName) throws AudioException {
        Log.info("dial " + number + " as " + callerName + " <" + callerNumber + ">");
        inCall = true;
        audioFace.init(OPUS, 20);
    }

    public boolean inCall() {
        return inCall;
    }

    public void hangup() {
        Log.info("hangup");
        inCall = false;
    }

    public void muteMic(boolean mute) {
        muted = mute;
    }
}
