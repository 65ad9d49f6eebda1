/*
 * Receiver of marked RTP payloads that also accepts an SSRC and reports statistics.
 */
package pe.pi.client.av;

import java.util.Map;

public interface RTPMarkedDataSink {


    public abstract void dataPacketReceived(byte[] payload, long stamp, long seq, int mark);

    public void setSSRC(long ss);
    
    public Map getStatsMap();
}
