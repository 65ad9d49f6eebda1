/*
 * Stand-in for the slice ICE library (outside library, not served).
 * One selector thread, started by the first task, runs every task, reads every gatherer's socket
 * and ticks the ICE checks; all callbacks run on it. It stops when a gatherer closes.
 */
package com.ipseorama.slice;

import com.ipseorama.slice.ORTC.RTCIceGatherer;
import com.phono.srtplight.Log;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SingleThreadNioIceEngine implements Runnable {

    static final long TICK = 500;
    private final Map<String, String> creds = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Selector selector;
    private Thread thread;
    private volatile boolean stopped;

    public SingleThreadNioIceEngine() {
        try {
            selector = Selector.open();
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    /**
     * Both sides' credentials: a check is signed with the password of the ufrag it is sent to.
     */
    public void addIceCreds(String ufrag, String pwd) {
        creds.put(ufrag, pwd);
    }

    public String getPass(String ufrag) {
        return creds.get(ufrag);
    }

    /**
     * Nothing to drop: each gatherer has one socket, which the selected pair uses.
     */
    public void removeUnselectedChannels() {
    }

    /**
     * Runs the task on the engine thread; dropped once the engine has stopped.
     */
    public synchronized void execute(Runnable r) {
        if (stopped) {
            return;
        }
        tasks.add(r);
        if (thread == null) {
            thread = new Thread(this, "slice-ice-engine");
            thread.setDaemon(true);
            thread.start();
        }
        selector.wakeup();
    }

    public void register(DatagramChannel c, RTCIceGatherer g) throws IOException {
        c.configureBlocking(false);
        c.register(selector, SelectionKey.OP_READ, g);
    }

    public void stop() {
        stopped = true;
        selector.wakeup();
    }

    @Override
    public void run() {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        long nextTick = 0;
        while (!stopped) {
            try {
                selector.select(TICK);
                Runnable r;
                while (!stopped && (r = tasks.poll()) != null) {
                    r.run();
                }
                for (SelectionKey k : selector.selectedKeys()) {
                    SocketAddress from;
                    while (k.isValid() && (from = ((DatagramChannel) k.channel()).receive(buf.clear())) != null) {
                        ((RTCIceGatherer) k.attachment()).received(buf.array(), buf.position(), (InetSocketAddress) from);
                    }
                }
                selector.selectedKeys().clear();
                long now = System.currentTimeMillis();
                if (now >= nextTick) {
                    nextTick = now + TICK;
                    for (SelectionKey k : selector.keys()) {
                        ((RTCIceGatherer) k.attachment()).tick(now);
                    }
                }
            } catch (IOException | RuntimeException x) {
                Log.warn("ice engine: " + x);
            }
        }
        try {
            selector.close();
        } catch (IOException x) {
            Log.debug("ice engine close: " + x);
        }
    }
}
