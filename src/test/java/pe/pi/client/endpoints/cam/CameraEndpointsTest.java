package pe.pi.client.endpoints.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonObject;

import org.junit.Test;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

/**
 * The camera endpoints and Sumo on a stream as the mapper builds them. Labels name folders and
 * programs under target/, since the endpoints take them relative to the working directory.
 */
public class CameraEndpointsTest {

    final List<String> sent = new CopyOnWriteArrayList<>();
    final SCTPStream s = new DummyStream(null, 1) {
        @Override
        public void send(String m) {
            sent.add(m);
        }
    };

    /**
     * One coloured pixel makes the files differ; replies are compared byte for byte with the file.
     */
    static File jpeg(File dir, String name, int rgb) throws Exception {
        BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        im.setRGB(0, 0, rgb);
        File f = new File(dir, name);
        ImageIO.write(im, "jpg", f);
        return f;
    }

    /**
     * target/ survives between runs, so its files are deleted first. A leftover picture would
     * change which one is newest.
     */
    static File dir(String name) throws Exception {
        File d = new File("target/" + name);
        if (d.exists()) {
            for (File f : d.listFiles()) {
                f.delete();
            }
        }
        d.mkdirs();
        return d;
    }

    JsonObject reply(int i) {
        return Json.createReader(new StringReader(sent.get(i))).readObject();
    }

    static byte[] image(JsonObject jo) {
        String url = jo.getString("image");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,".
        return Base64.getDecoder().decode(url.substring(23));
    }

    @Test
    public void picsSendsNewestAndEmptyFolderGetsError() throws Exception {
        File d = dir("pics");
        JpegDirCameraEndpoint ep = new JpegDirCameraEndpoint(s, "target/pics", null);
        ep.onMessage(s, "{\"command\":\"read\"}");
        assertEquals("no picture error", reply(0).getString("response"));
        // The old picture gets a fixed past time, so the other is newest by modification time. A
        // ".jpeg" name must be found too.
        jpeg(d, "old.jpg", 0xff0000).setLastModified(1000000000000L);
        File b = jpeg(d, "new.jpeg", 0x00ff00);
        ep.onMessage(s, "{\"command\":\"read\"}");
        assertEquals("read", reply(1).getString("response"));
        assertEquals("new.jpeg", reply(1).getString("name"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), image(reply(1)));
        ep.onMessage(s, "{\"command\":\"snap\"}");
        assertEquals("unknown command error", reply(2).getString("response"));
    }

    @Test
    public void cameraSendsEachFrameOfItsProgram() throws Exception {
        File d = dir("cam");
        File a = jpeg(d, "a.jpg", 0xff0000);
        File b = jpeg(d, "b.jpg", 0x0000ff);
        File prog = new File(d, "camera");
        // The program prints a text line and then two JPEGs back to back. The endpoint must skip
        // the text and send each picture as its own reply.
        Files.writeString(prog.toPath(), "#!/bin/sh\necho noise\ncat " + a.getAbsolutePath() + " " + b.getAbsolutePath() + "\n");
        prog.setExecutable(true);
        JpegPipeCameraEndpoint ep = new JpegPipeCameraEndpoint(s, "target/cam/camera", null);
        // Waits up to 100 × 50 ms, 5 s in all, for both frames.
        for (int i = 0; i < 100 && sent.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, sent.size());
        assertArrayEquals(Files.readAllBytes(a.toPath()), image(reply(0)));
        assertArrayEquals(Files.readAllBytes(b.toPath()), image(reply(1)));
        ep.close(s);
    }

    @Test
    public void cameraWithoutProgramSendsNothing() throws Exception {
        dir("nocam");
        new JpegPipeCameraEndpoint(s, "target/nocam/camera", null);
        // Gives any reader time to send before checking that nothing came.
        Thread.sleep(500);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void sumoDrivesJumpsAndStopsTheDrone() throws Exception {
        try (ServerSocket drone = new ServerSocket(0)) {
            // A local server plays the drone. The property is cleared in finally so later tests
            // see none.
            System.setProperty("pe.pi.client.sumo", "127.0.0.1:" + drone.getLocalPort());
            Sumo ep = new Sumo("Sumo", s, null);
            // The commands are sent before accept: the connection waits in the listen backlog and
            // the lines queue in the socket.
            ep.onMessage(s, "{\"command\":\"drive\",\"speed\":40,\"turn\":-10}");
            ep.onMessage(s, "{\"command\":\"jump\"}");
            ep.onMessage(s, "{\"command\":\"stop\"}");
            ep.onMessage(s, "{\"command\":\"fly\"}");
            try (Socket c = drone.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                // Each command reaches the drone as the same JSON on its own line, and "fly" is
                // never forwarded.
                assertEquals("{\"command\":\"drive\",\"speed\":40,\"turn\":-10}", in.readLine());
                assertEquals("{\"command\":\"jump\"}", in.readLine());
                assertEquals("{\"command\":\"stop\"}", in.readLine());
            }
            assertEquals("drive", reply(0).getString("response"));
            assertEquals("stop", reply(2).getString("response"));
            assertEquals("unknown command error", reply(3).getString("response"));
        } finally {
            System.clearProperty("pe.pi.client.sumo");
        }
    }

    @Test
    public void sumoWithoutDroneRepliesError() throws Exception {
        int port;
        try (ServerSocket gone = new ServerSocket(0)) {
            // The port is freed at once, so nothing listens there and the connect fails.
            port = gone.getLocalPort();
        }
        System.setProperty("pe.pi.client.sumo", "127.0.0.1:" + port);
        try {
            new Sumo("Sumo", s, null).onMessage(s, "{\"command\":\"jump\"}");
            assertEquals("no drone error", reply(0).getString("response"));
        } finally {
            System.clearProperty("pe.pi.client.sumo");
        }
    }
}
