package pe.pi.client.endpoints.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.json.Json;
import javax.json.JsonObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import pe.pi.sctp4j.sctp.dummy.DummyStream;
import pe.pi.util.BodyRewriter;

import static org.junit.Assert.*;

public class ProxyEndpointsTest {

    /**
     * Text and binary sends go into one queue so tests read them in the order they were sent.
     */
    static class Rec extends DummyStream {
        final LinkedBlockingQueue<Object> sent = new LinkedBlockingQueue<>();

        Rec() {
            super(null, 100);
        }

        @Override
        public void send(String m) {
            sent.add(m);
        }

        @Override
        public void send(byte[] m) {
            sent.add(m);
        }

        Object next() throws InterruptedException {
            // Waits at most 5 s, so a missing reply fails the test instead of hanging it.
            Object o = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing sent", o);
            return o;
        }

        JsonObject json() throws InterruptedException {
            return Json.createReader(new StringReader((String) next())).readObject();
        }
    }

    HttpServer http;
    final List<String> cookiesSeen = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    static String body(JsonObject rep) {
        return new String(Base64.getDecoder().decode(rep.getString("body")), StandardCharsets.UTF_8);
    }

    void reply(HttpExchange x, int status, String body) throws java.io.IOException {
        // Logs each request's Cookie header in arrival order, as "null" when none was sent.
        cookiesSeen.add(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    String startHttp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This context also gets every path not claimed below. Only "/" itself gets 200; the rest
        // get 404.
        http.createContext("/", x -> reply(x, x.getRequestURI().getPath().equals("/") ? 200 : 404, "<html>page</html>"));
        http.createContext("/api/login", x -> {
            // Login sets a token cookie and echoes the posted body after "in:".
            x.getResponseHeaders().add("Set-Cookie", "token=t1; Path=/");
            reply(x, 200, "in:" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
        http.createContext("/red/", x -> reply(x, 200, "a=new WebSocket(path);b=new WebSocket(path);"));
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Test
    public void httpProxyRelaysRequestsAndErrors() throws Exception {
        String base = startHttp();
        Rec s = new Rec();
        // Here the base ends in "/" and the path starts with one. Later a path without "/" is
        // joined to a base without one.
        HttpProxyEndpoint ep = new HttpProxyEndpoint(s, base + "/", null);
        ep.onMessage(s, "{\"method\":\"GET\",\"path\":\"/\",\"id\":7}");
        JsonObject rep = s.json();
        assertEquals(200, rep.getInt("status"));
        // The request id comes back so a reply can be matched to its request.
        assertEquals(7, rep.getInt("id"));
        assertEquals("<html>page</html>", body(rep));
        // A request with no method and no id still gets a reply.
        ep.onMessage(s, "{\"path\":\"/nothere\"}");
        assertEquals(404, s.json().getInt("status"));

        int closed;
        try (ServerSocket ss = new ServerSocket(0)) {
            // The port is freed at once, so the connect fails and the endpoint replies 502 with an
            // error field.
            closed = ss.getLocalPort();
        }
        HttpProxyEndpoint dead = new HttpProxyEndpoint(s, "http://127.0.0.1:" + closed, null);
        dead.onMessage(s, "{\"path\":\"/\"}");
        rep = s.json();
        assertEquals(502, rep.getInt("status"));
        assertTrue(rep.containsKey("error"));
        // When the server cannot be reached, prePost returns null rather than an error object.
        assertNull(dead.prePost("/api/login", "{}", "application/json", "Session=1"));
    }

    @Test
    public void mangleRewritesAndSharesTheLoginSession() throws Exception {
        String base = startHttp();
        Object shared = HttpProxyMangleEndpoint.makeCookieStore();
        HttpProxyEndpoint login = new HttpProxyEndpoint(new Rec(), base, null);
        login.setSharedCookieStore(shared);
        // The given Session cookie reaches the server, and the token from Set-Cookie goes into the
        // shared store.
        JsonObject rep = login.prePost("/api/login", "{\"u\":1}", "application/json;charset=UTF-8", "Session=abc");
        assertEquals("in:{\"u\":1}", body(rep));
        assertEquals("Session=abc", cookiesSeen.get(0));

        Rec s = new Rec();
        HttpProxyMangleEndpoint m = new HttpProxyMangleEndpoint(s, base, null);
        m.setSharedCookieStore(shared);
        // With inheriting on, the endpoint sends both the Session cookie given at login and the
        // stored token.
        m.setInheritSession(true);
        // The rewriter is keyed on the full URL. The query string in the request must not stop the
        // match, and every occurrence is replaced.
        m.addRewriter(new BodyRewriter(base + "/red/main.min.js", "new WebSocket(path)", "PipeWs.webSocketProxy(\"ws://x/comms\")", "/innerpipe.js"));
        m.onMessage(s, "{\"path\":\"red/main.min.js?v=3\"}");
        rep = s.json();
        assertEquals("a=PipeWs.webSocketProxy(\"ws://x/comms\");b=PipeWs.webSocketProxy(\"ws://x/comms\");", body(rep));
        assertEquals("/innerpipe.js", rep.getString("script"));
        String c = cookiesSeen.get(1);
        assertTrue(c, c.contains("Session=abc") && c.contains("token=t1"));

        // Another file under /red/ passes unchanged and names no script.
        m.onMessage(s, "{\"path\":\"/red/other.js\"}");
        rep = s.json();
        assertEquals("a=new WebSocket(path);b=new WebSocket(path);", body(rep));
        assertFalse(rep.containsKey("script"));

        // Sharing the store without inheriting the session sends no cookies at all.
        HttpProxyMangleEndpoint own = new HttpProxyMangleEndpoint(s, base, null);
        own.setSharedCookieStore(shared);
        own.onMessage(s, "{\"path\":\"/red/main.min.js\"}");
        s.json();
        assertEquals("null", cookiesSeen.get(3));
    }

    @Test
    public void websocketRelaysBothWays() throws Exception {
        CountDownLatch up = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) {
            }

            public void onClose(WebSocket c, int code, String r, boolean remote) {
            }

            public void onMessage(WebSocket c, String m) {
                // A 200000 character reply checks that a large message comes back whole, as one
                // send.
                c.send(m.equals("big") ? "x".repeat(200000) : "echo:" + m);
            }

            public void onMessage(WebSocket c, ByteBuffer m) {
                c.send(m);
            }

            public void onError(WebSocket c, Exception x) {
            }

            public void onStart() {
                up.countDown();
            }
        };
        ws.start();
        try {
            assertTrue(up.await(5, TimeUnit.SECONDS));
            Rec s = new Rec();
            WebsocketEndpoint ep = new WebsocketEndpoint("ws://127.0.0.1:" + ws.getPort() + "/websocket", s);
            ep.onMessage(s, "hi");
            assertEquals("echo:hi", s.next());
            ep.onMessage(s, new byte[]{1, 2, 3});
            assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) s.next());
            ep.onMessage(s, "big");
            assertEquals(200000, ((String) s.next()).length());
            ep.close(s);
        } finally {
            ws.stop(1000);
        }
    }

    @Test
    public void tcpRelaysBothWays() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = ss.accept()) {
                    c.getInputStream().transferTo(c.getOutputStream());
                } catch (Exception x) {
                }
            }).start();
            Rec s = new Rec();
            TCPOutboundEndpoint ep = new TCPOutboundEndpoint("tcp/127.0.0.1/" + ss.getLocalPort(), s);
            ep.onMessage(s, new byte[]{'p', 'i', 'n', 'g'});
            assertEquals("ping", new String((byte[]) s.next()));
            // Text sent to the TCP endpoint comes back as bytes, since replies from the socket
            // arrive as byte arrays.
            ep.onMessage(s, "pong");
            assertEquals("pong", new String((byte[]) s.next()));
            ep.close(s);
        }
    }

    @Test
    public void opcSendsFrames() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            new Thread(() -> {
                try (Socket c = ss.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    byte[] h = new byte[4];
                    in.readFully(h);
                    // The header is channel, command and a 16 bit big-endian length; exactly one
                    // frame is read.
                    byte[] f = new byte[4 + ((h[2] & 0xff) << 8 | (h[3] & 0xff))];
                    System.arraycopy(h, 0, f, 0, 4);
                    in.readFully(f, 4, f.length - 4);
                    frames.add(f);
                } catch (Exception x) {
                }
            }).start();
            Rec s = new Rec();
            OpenPixelControlEndPoint ep = new OpenPixelControlEndPoint(s, "opc:127.0.0.1:" + ss.getLocalPort(), null);
            ep.onMessage(s, "{\"command\":\"set\",\"channel\":1,\"pixels\":[255,0,0,0,0,255]}");
            assertEquals("set", s.json().getString("response"));
            // Channel 1, command 0, length 6, then the six values; 255 appears as the signed byte
            // -1.
            assertArrayEquals(new byte[]{1, 0, 0, 6, -1, 0, 0, 0, 0, -1}, frames.poll(5, TimeUnit.SECONDS));
            ep.onMessage(s, "{\"command\":\"blink\"}");
            assertEquals("unknown command error", s.json().getString("response"));
            ep.close(s);
        }
    }
}
