/*
 * Forwards bandwidth estimates and keyframe requests to a relay process by writing
 * newline-terminated text lines to the inherited stream os, and keeps the last estimate for
 * getEffectiveBWE. A failed write logs an error and calls close().
 */
package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.IOException;

import pe.pi.client.endpoints.rtmedia.BweSetter;

public class VideoRelayProc extends RelayProc implements BweSetter {
    long eBWE = getDefaultBwe();

    public VideoRelayProc(int lport){
        super( lport, "videorelay");
    }

    @Override
    public void sendBwe(int nval) {
        // Stored before the null check, so the estimate is kept even when no stream is open; e.g.
        // sendBwe(512) writes the line "512".
        eBWE = nval;
        if (os != null) {
            try {
                String mess = "" + nval + "\n";
                Log.debug("updated bwe estimate is " + nval);
                os.write(mess.getBytes());
                os.flush();
            } catch (IOException ex) {
                Log.error("cant write to video relay process");
                close();
            }
        }
    }

    @Override
    public void requestKeyFrame() {
        if (os != null) {
            try {
                String mess = "force_key_frame\n";
                Log.debug("requesting keyframe ");
                os.write(mess.getBytes());
                os.flush();
            } catch (IOException ex) {
                Log.error("cant write to video relay process");
                close();
            }
        }
    }

    @Override
    public long getEffectiveBWE() {
        return eBWE;
    }

    @Override
    public long getDefaultBwe() {
        // Also what getEffectiveBWE returns until the first sendBwe call sets eBWE.
        return 768L;
    }

}
