/*
 * Operations every small display offers: setup, clearing, a QR code, a text message and named
 * status indicators.
 */
package pe.pi.client.small.screen;

public interface SmallScreen {
    void init() throws UnsupportedOperationException;
    public void clearScreen();
    public void drawQr(String finger);
    public void showMessage(String message);

    public void setStatus(String indicator, String value);
}
