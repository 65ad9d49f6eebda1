/*
 * Stand-in for the phonefromhere IAX softphone's audio interface (outside library, not served).
 */
package com.phonefromhere.softphone;

/**
 * The audio side of a call: the phone writes the far end's audio here and reads ours from here.
 */
public interface AudioFace {

    void init(long codec, int latency) throws AudioException;

    int getOutboundTimestamp();

    void addAudioReceiver(AudioReceiver r) throws AudioException;

    StampedAudio readStampedAudio() throws AudioException;

    void writeStampedAudio(StampedAudio sa) throws AudioException;

    boolean isAudioUp();

    void startPlay();

    void stopPlay();

    void startRec();

    void stopRec();

    void destroy() throws AudioException;
}
