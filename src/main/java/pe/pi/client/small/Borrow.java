/*
 * Command-line client that borrows access through a link of the form
 * borrow.html#fingerprint:nonce. It connects to the paired peer through connectToPair and opens a
 * "cert" data channel once associated. It then sends a borrow request carrying the nonce and exits
 * the process when the peer answers with status ok. Its LogFace methods write every message to a
 * local file.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;
import com.phono.srtplight.LogFace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPOutboundStreamOpenedListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class Borrow extends App implements LogFace {

    /**
     * Opened in the constructor and written only by tlog.
     */
    private final BufferedWriter logout;

    private String friend;

    private String nonce;

    /**
     * The main thread sleeps forever because the connection runs on the thread started by
     * connectToPair; the process ends through System.exit in page. args[0] replaces the default
     * link.
     */
    public static void main(String[] args) throws Exception {
        Borrow spiller = new Borrow("pipe.out");
        String where = "https://dev.rendezvous.example/borrow.html?dur=y#FINGERPRINT_PLACEHOLDER:NONCE_PLACEHOLDER";
        if (args.length > 0) {
            where = args[0];
        }
        spiller.borrow(where);
        while (true) {
            Thread.sleep(1000);
        }
    }

    /**
     * Creates the file under the working directory, or truncates it, on each start.
     */
    private Borrow(String pipeout) throws IOException {
        Path path = Paths.get(".").resolve(pipeout);
        System.out.println(" logpath is " + path);
        OpenOption[] options = new OpenOption[]{
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING
        };
        logout = Files.newBufferedWriter(path, options);
        Log.setLevel(3);
    }

    /**
     * Flushing after every line keeps the file complete when page ends the process with
     * System.exit; if the write fails, the message goes to standard output instead.
     */
    private void tlog(String mess) {
        try {
            logout.write(mess);
            logout.newLine();
            logout.flush();
        } catch (IOException ex) {
            System.out.println(mess);
            ex.printStackTrace();
        }
    }

    /**
     * All five levels go to the same file with no level marker.
     */
    @Override
    public void e(String message) {
        tlog(message);
    }

    @Override
    public void d(String message) {
        tlog(message);
    }

    @Override
    public void w(String message) {
        tlog(message);
    }

    @Override
    public void v(String message) {
        tlog(message);
    }

    @Override
    public void i(String message) {
        tlog(message);
    }

    /**
     * Rejects a link whose path lacks borrow.html or that has no fragment; both cases throw before
     * any connection starts.
     */
    private void borrow(String where) throws Exception {
        URI b = new URI(where);
        String bp = b.getPath();
        if (bp.indexOf("borrow.html") < 0) {
            throw new IllegalArgumentException("expecting borrow.html");
        }
        String frag = b.getFragment();
        if (frag == null) {
            throw new IllegalArgumentException("expecting a fingerprint:nonce fragment");
        }
        SmallScreen ss = new DummyScreen();
        // Channels opened by the peer are accepted only when labelled "cert"; any other label
        // makes the mapper throw.
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (lab, s) -> {
            SCTPStreamListener ret = null;
            Log.info("mapper adding listener for cert channel " + lab);
            if (lab.equals("cert")) {
                ret = new OutBoundCert(s);
            } else {
                throw new IllegalArgumentException("not cert");
            }
            return ret;
        };
        Log.info("borrowing....");
        AssociationListener onAss = new AssociationListener() {

            @Override
            public void onAssociated(Association a) {
                try {
                    Log.info("associated - now opening DC");
                    // The local side opens its own "cert" stream; the request is sent from
                    // OutBoundCert.opened once that stream is open.
                    SCTPStream s = a.mkStream("cert");
                    OutBoundCert cl = new OutBoundCert(s);
                    s.setSCTPStreamListener(cl);
                    Log.info("attached listener");
                } catch (Exception ex) {
                    Log.error(Borrow.class.getName() + ex.getMessage());
                }
            }

            @Override
            public void onDisAssociated(Association a) {
            }

            @Override
            public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                Log.info("ondcepstream " + label);
            }

            @Override
            public void onRawStream(SCTPStream s) {
            }
        };
        // For "ab12:xyz", friend becomes "ab12" and nonce "xyz"; a fragment with no colon or with
        // more than one only logs an error. connectToPair receives the whole fragment, colon and
        // nonce included, as fid.
        String[] bits = frag.split(":");
        if (bits.length == 2) {
            friend = bits[0];
            nonce = bits[1];
            Log.info("connecting to " + friend);
            // A home directory of "." makes mkSocket's ownedfile false, so ownership changes are
            // only logged.
            connectToPair(ss, mapper, ".", onAss, frag);
        } else {
            Log.error("not enoungh bits...");
        }
    }

    /**
     * id and page are only logged before the process exits with status 0.
     */
    void page(String id, String page) {
        Log.info(" now run " + page + " to " + id);
        System.exit(0);
    }

    class OutBoundCert extends JsonEndpoint implements SCTPOutboundStreamOpenedListener {

        OutBoundCert(SCTPStream s) {
            super(s);
        }

        @Override
        public void close(SCTPStream stream) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void opened(SCTPStream s) {
            Log.info("Opened outbound Cert");
            JsonObjectBuilder jo = Json.createObjectBuilder();
            jo.add("action", "borrow");
            // nonce is read from the enclosing Borrow, so borrow must have parsed the fragment
            // before the stream opens.
            jo.add("nonce", nonce);
            try {
                sendJson(jo.build());
            } catch (Exception ex) {
                Log.error("Write to OutBoundCert Failed");
            }
        }

        @Override
        public JsonObject onJsonMessage(JsonObject messj) {
            Log.info("got " + messj.toString());
            // JsonObject.getString throws when a key is missing or is not a string, so a reply
            // lacking status, name, id or page fails here before page is reached; name is read
            // only for that check.
            String status = messj.getString("status");
            messj.getString("name");
            String id = messj.getString("id");
            String page = messj.getString("page");
            if (status.equals("ok")) {
                page(id, page);
            }
            return null;
        }

    }
}
