/*
 * Stand-in for the rendezvous websocket server (outside this project, not rebuilt).
 * A client connects to ws://host:port/websocket/?finger=ID (or ?id=ID); each JSON text is passed
 * to the client registered under its "to" (ignoring case); messages for unknown ids are dropped.
 */
package pe.pi.rdv;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import javax.json.Json;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RendezvousServer extends WebSocketServer {

    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile Exception bindError;

    public RendezvousServer(int port) {
        this(new InetSocketAddress(port));
    }

    public RendezvousServer(InetSocketAddress where) {
        super(where);
        setReuseAddr(true);
    }

    /**
     * Arguments: port, and optionally the address to listen on (default: every address).
     */
    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        RendezvousServer s = new RendezvousServer(args.length > 1 ? new InetSocketAddress(args[1], port) : new InetSocketAddress(port));
        s.start();
        if (s.bindError != null) {
            System.out.println("rendezvous stand-in cannot listen on port " + port);
            System.exit(1);
        }
        System.out.println("rendezvous stand-in listening on port " + s.getPort());
    }

    @Override
    public void start() {
        super.start();
        try {
            listening.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String d = handshake.getResourceDescriptor();
        String id = null;
        for (String p : d.substring(d.indexOf('?') + 1).split("&")) {
            if (p.startsWith("finger=") || p.startsWith("id=")) {
                id = p.substring(p.indexOf('=') + 1).toUpperCase();
            }
        }
        if (id == null || id.isEmpty()) {
            conn.close(1008, "no id");
        } else {
            conn.setAttachment(id);
            clients.put(id, conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = conn.getAttachment();
        if (id != null) {
            clients.remove(id, conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String to = Json.createReader(new StringReader(message)).readObject().getString("to", "");
        WebSocket dest = clients.get(to.toUpperCase());
        if (dest != null && dest.isOpen()) {
            dest.send(message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("rendezvous stand-in: " + ex);
        if (conn == null) {
            bindError = ex;
            listening.countDown();
        }
    }
}
