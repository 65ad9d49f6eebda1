package pe.pi.client.small.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

/**
 * "screen" and "slide" on a stream as Slapp's mapper builds them, on a screen that records what
 * it is asked to show.
 */
public class ScreenEndpointsTest {

    final List<String> sent = new CopyOnWriteArrayList<>();
    final List<Object> shown = new CopyOnWriteArrayList<>();
    final SCTPStream s = new DummyStream(null, 1) {
        @Override
        public void send(String m) {
            sent.add(m);
        }
    };
    final ImageScreen screen = new ImageScreen() {
        public void showImage(String tag) {
            shown.add(tag);
        }

        public void showImage(byte[] data) {
            shown.add(data);
        }

        public void init() {
        }

        public void clearScreen() {
        }

        public void drawQr(String finger) {
        }

        public void showMessage(String message) {
        }

        public void setStatus(String s, String v) {
        }
    };

    @Test
    public void screenShowsDataUrlOnlyAndRejectsOthers() {
        ScreenEndPoint ep = new ScreenEndPoint(s, "screen", screen);
        // Only the data: URL is shown. The http URL is answered "fail", and "hide" is answered as
        // an unknown command.
        ep.onMessage(s, "{\"command\":\"show\",\"tag\":\"data:image/png;base64,iVBORw0KGgo=\"}");
        ep.onMessage(s, "{\"command\":\"show\",\"tag\":\"http://127.0.0.1/a.png\"}");
        ep.onMessage(s, "{\"command\":\"hide\"}");
        assertEquals(List.of("data:image/png;base64,iVBORw0KGgo="), shown);
        assertEquals(List.of("{\"response\":\"ok\"}", "{\"response\":\"fail\"}", "{\"response\":\"unknown command error\"}"), sent);
    }

    /**
     * The e-paper panel on plain files: a status before any message, then the idle clock replaced
     * by a message that must still be there after the clock's minute.
     */
    @Test
    public void epdKeepsItsTimerAndTheLastMessage() throws Exception {
        EpdScreen epd = new EpdScreen();
        try {
            // Where there is no panel, init throws UnsupportedOperationException and the test goes
            // on with plain files.
            epd.init();
        } catch (UnsupportedOperationException x) {
            // no panel here
        }
        // Display and command go to temp files, so what the panel would draw can be read back.
        epd._display = File.createTempFile("display", null);
        epd._command = File.createTempFile("command", null);
        epd.setStatus("S", "0");
        Thread.sleep(1500);
        epd.showMessage("|pipe|");
        // Only "hello", the last message, has to stay on the display.
        epd.showMessage("hello");
        Thread.sleep(2000);
        byte[] hello = Files.readAllBytes(epd._display.toPath());
        // Waits past the clock's next minute. The display must still hold the message's bytes, so
        // the clock does not draw over it.
        Thread.sleep(61000);
        assertArrayEquals(hello, Files.readAllBytes(epd._display.toPath()));
    }

    @Test
    public void slideShowsTheFetchedPictureAndEchoes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/p.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        http.start();
        try {
            SlideEndpoint ep = new SlideEndpoint(s, "slide", screen);
            String m = "{\"url\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/p.png\"}";
            ep.onMessage(s, m);
            // The file: URL is neither fetched nor shown, yet both messages are echoed back
            // unchanged.
            ep.onMessage(s, "{\"url\":\"file:///etc/hostname\"}");
            assertEquals(1, shown.size());
            assertArrayEquals(png.toByteArray(), (byte[]) shown.get(0));
            assertEquals(List.of(m, "{\"url\":\"file:///etc/hostname\"}"), sent);
        } finally {
            http.stop(0);
        }
    }
}
