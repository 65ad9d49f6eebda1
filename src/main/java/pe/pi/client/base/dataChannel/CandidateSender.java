package pe.pi.client.base.dataChannel;

import javax.json.JsonObject;

/**
 * Sends one trickled candidate message to the far side.
 */
public interface CandidateSender {

    /**
     * Each call carries one candidate message.
     */
    public void sendCandidate(JsonObject candidateMessage);
}
