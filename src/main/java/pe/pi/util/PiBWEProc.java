package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.IOException;

import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.client.small.screen.SmallScreen;

/**
 * Sets the Pi camera's H.264 encoder bitrate (kbit/s, kept within max and min) and asks it for key
 * frames, through the V4L2 controls video_bitrate and force_key_frame (run as v4l2-ctl).
 */
public class PiBWEProc implements BweSetter {

    private final int max;
    private final int min;
    private final SmallScreen screen;
    private String device = "/dev/video0";
    private long eBWE;

    public PiBWEProc(int max, int min, SmallScreen screen) {
        this.max = max;
        this.min = min;
        this.screen = screen;
        eBWE = getDefaultBwe();
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public void sendBwe(int bwe) {
        eBWE = Math.max(min, Math.min(max, bwe));
        Log.debug("camera bitrate now " + eBWE);
        ctl("video_bitrate=" + (eBWE * 1000));
        if (screen != null) {
            screen.setStatus("B", "" + eBWE);
        }
    }

    @Override
    public void requestKeyFrame() {
        Log.debug("requesting keyframe ");
        ctl("force_key_frame=1");
    }

    @Override
    public long getEffectiveBWE() {
        return eBWE;
    }

    @Override
    public long getDefaultBwe() {
        return Math.max(min, Math.min(max, 768));
    }

    private void ctl(String set) {
        try {
            new ProcessBuilder("v4l2-ctl", "-d", device, "-c", set).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException ex) {
            Log.error("cant set camera control " + set + " " + ex.getMessage());
        }
    }
}
