/*
 * Callback interface for receiving a new height and width pair.
 */
package pe.pi.client.endpoints.rtmedia.util;

public interface GeometryChangedListener {

    public void onGeometryChange(int h, int w);

}
