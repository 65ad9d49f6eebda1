/*
 * Concrete mux that uses the sound-card audio and RTP video input unchanged.
 */
package pe.pi.client.av;

public class AVMux extends AlsaAVMux {

    public AVMux(int localVideoIn) {
        super(localVideoIn);
    }

}
