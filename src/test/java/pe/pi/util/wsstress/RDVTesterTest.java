package pe.pi.util.wsstress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import pe.pi.rdv.RendezvousServer;

/**
 * RDVTester's own clients through the rendezvous stand-in: ZZ0 pings itself, ZZ1 offers to ZZ0
 * and must get the answer back.
 */
public class RDVTesterTest {

    /**
     * Each wait loop below has no bound of its own. The 10 s timeout is what fails the test if a
     * packet never comes back.
     */
    @Test(timeout = 10000)
    public void offerIsAnsweredAndPingsComeBack() throws Exception {
        RendezvousServer server = new RendezvousServer(0);
        server.start();
        // The constructor is reached by reflection and made accessible, so it need not be public.
        Constructor<RDVTester> rc = RDVTester.class.getDeclaredConstructor(String.class, int.class, int.class, long.class);
        rc.setAccessible(true);
        RDVTester tester = rc.newInstance("ws://127.0.0.1:" + server.getPort() + "/websocket/?finger=", 2, 0, 200L);
        Class<?> wc = Class.forName("pe.pi.util.wsstress.RDVTester$WssTest");
        Constructor<?> wcc = wc.getDeclaredConstructor(RDVTester.class, int.class);
        wcc.setAccessible(true);
        try {
            Object answerer = wcc.newInstance(tester, 0);
            // The answerer must hold a socket before the offerer starts, or the offer has no peer
            // to reach.
            while (get(answerer, "ws") == null) {
                Thread.sleep(20);
            }
            Object offerer = wcc.newInstance(tester, 1);
            // Both ends must report: the offerer's answer and the answerer's own ping time.
            while ((Integer) get(offerer, "answersRcvd") == 0 || get(answerer, "lastRtt") == null) {
                Thread.sleep(20);
            }
            assertEquals(get(offerer, "offersSent"), get(offerer, "answersRcvd"));
            assertNotNull(get(answerer, "lastRtt"));
        } finally {
            ((ExecutorService) get(tester, "ex")).shutdownNow();
            server.stop();
        }
    }

    private static Object get(Object o, String name) throws Exception {
        // This looks only in the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
