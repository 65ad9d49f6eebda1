/*
 * Adds image display, either by a tag string or by raw image bytes.
 */
package pe.pi.client.small.screen;

public interface ImageScreen extends SmallScreen {
    public void showImage(String tag);
    public void showImage(byte[] data);
}
