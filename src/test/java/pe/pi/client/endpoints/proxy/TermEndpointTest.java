package pe.pi.client.endpoints.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import pe.pi.sctp4j.sctp.dummy.DummyStream;

public class TermEndpointTest {

    @Test(timeout = 20000)
    public void shellEchoesAndClosesTheStreamOnExit() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean[] closed = {false};
        DummyStream s = new DummyStream(null, 1) {
            @Override
            public void send(byte[] m) {
                synchronized (out) {
                    out.write(m, 0, m.length);
                }
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        TermEndpoint t = new TermEndpoint("term", s);
        t.onMessage(s, "echo he''llo\n".getBytes());
        while (!out.toString().contains("hello")) {
            Thread.sleep(50);
        }
        t.onMessage(s, "exit\n".getBytes());
        while (!closed[0]) {
            Thread.sleep(50);
        }
    }
}
