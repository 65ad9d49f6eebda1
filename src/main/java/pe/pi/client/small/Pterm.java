/*
 * Runs a terminal client: the constructor sends all Log output to a file, then cons starts a
 * background connection to a peer id through connectTo. When the association forms, onAssociated
 * opens a stream labelled "term" and attaches a TTY to it. The TTY's reader thread reads stdin in
 * chunks of up to 80 bytes and sends each chunk as one message. Received byte messages are written
 * to stdout, and closing the stream exits the process. main then idles so the process stays up.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;
import com.phono.srtplight.LogFace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BiFunction;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPOutboundStreamOpenedListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/*
 * Terminal client working on stdin/stdout.
 * Creates an association (and therefore a dtls client connection),
 * reads from stdin and sends chunks of what it reads;
 * whatever arrives is written to stdout.
 */
public class Pterm extends App implements LogFace {

    public static void main(String args[]) throws Exception {
        // Log output goes to pipe.out in the current directory, which leaves stdout for data
        // received from the peer.
        Pterm shell = new Pterm("pipe.out");
        // This is the default peer id passed to connectTo as fid. A first command-line argument
        // replaces it.
        String where = "BBE3FEFE566286795D17FDF749C84FB6D28F517BE9B42485A95FBFD8D2A5C15C";
        if (args.length > 0) {
            where = args[0];
        }
        shell.cons(where);
        // The connection and the stdin reader run on their own threads, so main only sleeps here.
        while (true) {
            Thread.sleep(1000);
        }
    }
    private final BufferedWriter logout;
    private String friend;
    private String nonce;
    
    private Pterm(String pipeout) throws IOException {
        Path path = Paths.get(".",pipeout);
        // CREATE with TRUNCATE_EXISTING creates pipe.out if it is absent, and empties it if it
        // exists, so each run starts with an empty log.
        OpenOption[] options = new OpenOption[3];

        options[0] = StandardOpenOption.CREATE;
        options[1] = StandardOpenOption.WRITE;
        options[2] = StandardOpenOption.TRUNCATE_EXISTING;
        logout = Files.newBufferedWriter(path, options);
        // This object is registered as the logger before anything is logged, so the level-3
        // setting and every later message go to the file.
        Log.setLogger(this);
        Log.setLevel(3);
    }
    
    /**
     * The writer is flushed after each line, so the log can be read while the client runs. If a
     * write fails, the message is printed to stdout instead, along with the stack trace.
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

    public void connectTo(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, AssociationListener onAss, String fid) throws Exception {
        // All setup runs on a new thread, so connectTo returns at once. Failures inside it are
        // logged rather than thrown to the caller.
        Runnable r = () -> {
            try {
                JksCertMaker c = new JksCertMaker(homeDir) {
                };
                String u = mkURI(c);
                // The third argument is true only when homeDir is null. cons passes ".", so it is
                // false here.
                RDVSocket socket = mkSocket(c, ss, homeDir == null, onAss);
                socket.setFunMapper(mapper);
                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                // The socket calls the pair only when fid is non-null. makeWs runs either way.
                if (fid != null) {
                    Log.debug("Have request to call pair : " + fid);
                    socket.connectTo(fid);
                } else {
                    Log.debug("No buddy so not calling " + fid);
                }
                makeWs(u, socket);
            } catch (Exception ex) {
                Log.error("connectAndProxy failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();

    }

    private void cons(String where) throws Exception  {
        SmallScreen ss = new DummyScreen() {

            @Override
            public void drawQr(String finger) {
            }
        };
        // The mapper returns null for every label. The "term" stream is attached by hand in
        // onAssociated instead.
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (lab, s) -> {
            return null;
        };
        Log.info("pterm starting ....");
        AssociationListener onAss = new AssociationListener() {
            @Override
            public void onAssociated(Association a) {
                try {
                    Log.info("associated - now opening DC");
                    // After the listener is attached, opened is called directly so the stdin
                    // reader starts as soon as the stream exists.
                    SCTPStream s = a.mkStream("term");
                    TTY cl = new TTY(s);
                    s.setSCTPStreamListener(cl);
                    Log.info("attached listener");
                    cl.opened(s);
                    Log.info("faked open on listener");
                } catch (Exception ex) {
                    Log.error(Pterm.class.getName() + ex.getMessage());
                }
            }

            @Override
            public void onDisAssociated(Association aThis) {
            }

            @Override
            public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                Log.info("ondcepstream " + label);
            }

            @Override
            public void onRawStream(SCTPStream s) {
            };
        };
        connectTo(ss, mapper, ".", onAss, where);
    }

    class TTY implements SCTPOutboundStreamOpenedListener, SCTPByteStreamListener {

        Thread reader;

        TTY(SCTPStream s) {
        }

        @Override
        public void close(SCTPStream aThis) {
            // When the stream closes, the whole JVM exits.
            System.exit(0);
        }

        @Override
        public void opened(SCTPStream s) {
            Runnable read = new Runnable() {
                @Override
                public void run() {
                    // The reader field is assigned before the thread starts, so the first check
                    // passes. The loop ends only when stdin reports end of input.
                    while (reader != null) {
                        try {
                            byte b[] = new byte[80];
                            // Each read returns n bytes, from 1 to 80, and they are copied into an
                            // n-byte message. For example, typing "ls" and Enter sends one 3-byte
                            // message.
                            int  n = System.in.read(b, 0, b.length);
                            if (n < 0) {
                                break;
                            }
                            // Input read while the outbound side is not open is dropped, not
                            // queued.
                            if (s.OutboundIsOpen()) {
                                byte m[] = new byte[n];
                                System.arraycopy(b, 0, m, 0, n);
                                s.send(m);
                            }
                        } catch (Exception ex) {
                            Log.error("cant read from stdin " + ex.getMessage());
                        }
                    }                    
                }
            };
            reader = new Thread(read,"ptermreader");
            reader.start();
        }

        @Override
        public void onMessage(SCTPStream s, byte[] message) {
            try {
                // Bytes from the peer are written to stdout unchanged.
                System.out.write(message);
            } catch (IOException ex) {
                Log.warn("cant write...");
            }
        }

        /**
         * Text messages are ignored; only byte messages reach stdout.
         */
        @Override
        public void onMessage(SCTPStream s, String message) {
        }
    }
}
