/*
 * Declares bandwidth-estimate sending, key-frame requests and bandwidth queries.
 */
package pe.pi.client.endpoints.rtmedia;

public interface BweSetter {

    void sendBwe(int bwe);
    
    void requestKeyFrame();

    long getEffectiveBWE();

    long getDefaultBwe();
}
