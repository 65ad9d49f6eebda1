package pe.pi.client.small;

import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.small.screen.SmallScreen;

/**
 * A device as HttpProxy and WebCamEvaluationPi start one (App.connectOnce, "term" mapped to
 * TermEndpoint), with no other hardware: its screen prints the QR text and the statuses.
 */
public class TermDevice {

    public static void main(String[] args) throws Exception {
        SmallScreen screen = new SmallScreen() {
            public void init() {
            }

            public void clearScreen() {
            }

            // Without a display, the QR text is printed so it can be read off the console.
            public void drawQr(String finger) {
                System.out.println("QR " + finger);
            }

            public void showMessage(String message) {
            }

            public void setStatus(String s, String v) {
                System.out.println("Status [" + s + "]=" + v);
            }
        };
        // Only the "term" label gets an endpoint. Any other label maps to null.
        App.connectOnce(screen, (l, s) -> "term".equals(l) ? new TermEndpoint(l, s) : null, ".", false);
    }
}
