/*
 * Paces outgoing packets. Each send schedules the real send on a single-thread executor at time
 * nextAt, then moves nextAt forward by a gap computed from the packet length and the target
 * bitrate. A failure in a delayed send is stored and thrown from the next send call.
 */
package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PacedCandidateTransport extends CandidateTransport {

    private final ScheduledExecutorService ex;
    /**
     * volatile because the executor thread writes it and callers of send read it.
     */
    private volatile IOException failed;
    Long nextAt = System.nanoTime();
    long targetBitrate = 100000;

    PacedCandidateTransport(RTCIceTransport transport, SliceConnect sliceO) {
        super(transport, sliceO);
        ex = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Pacer-" + sliceO.getFarFingerprint() + "-Exec"));
    }

    @Override
    synchronized public void send(byte[] buf, int off, int len) throws IOException {
        if (failed != null) {
            throw failed;
        }
        long now = System.nanoTime();
        long diff = nextAt - now;
        Log.info("first " + now + "-" + nextAt + "=" + diff);
        // If nextAt has already passed, the packet is scheduled 1 ns out and pacing restarts from
        // now.
        if (diff < 1) {
            diff = 1;
        }
        ex.schedule(() -> {
            try {
                Log.info("sent");
                // buf is captured, not copied, so its contents at the scheduled time are what gets
                // sent.
                super.send(buf, off, len);
            } catch (IOException ex) {
               failed = ex;
            }
        }, diff, TimeUnit.NANOSECONDS);
        long bits = len * 8;
        double kbits = bits / 1000.0;

        // Spacing is half of len at targetBitrate kbit/s. For example, 1000 bytes at 1000 is 8
        // kbit, 0.004 s, and nsec holds it in nanoseconds.
        double sec = 0.5 * kbits / targetBitrate;
        long nsec = Math.round(sec * 1000 * 1000 * 1000);
        nextAt = now + diff + nsec;
        Log.info("second " + now + "-" + nextAt + "=" + diff + "   ns " + nsec);

    }

    public void setTargetBitrate(long bwe) {
        // bwe is divided by 1000 before use as kbit/s, so 2000000 gives 2000.
        targetBitrate = bwe / 1000;
        Log.info("new target of " + bwe);

    }

}
