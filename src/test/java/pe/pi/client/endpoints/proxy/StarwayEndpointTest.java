package pe.pi.client.endpoints.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.Test;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

public class StarwayEndpointTest {

    @Test
    public void fakeRfidAnswersReadWithATag() {
        List<String> sent = new CopyOnWriteArrayList<>();
        SCTPStream s = new DummyStream(null, 1) {
            @Override
            public void send(String m) {
                sent.add(m);
            }
        };
        // The endpoint answers "read" with an 8 digit upper-case hex tag.
        StarwayEndpoint ep = new StarwayEndpoint(s, "screen", null);
        ep.onMessage(s, "{\"command\":\"read\"}");
        ep.onMessage(s, "{\"command\":\"read\"}");
        ep.onMessage(s, "{\"command\":\"write\"}");
        JsonObject r = Json.createReader(new StringReader(sent.get(0))).readObject();
        assertEquals("read", r.getString("response"));
        assertTrue(r.getString("value").matches("[0-9A-F]{8}"));
        // Two reads in a row must not give the same reply.
        assertNotEquals(sent.get(0), sent.get(1));
        // An unknown command gets exactly this JSON, with no other fields.
        assertEquals("{\"response\":\"unknown command error\"}", sent.get(2));
    }
}
