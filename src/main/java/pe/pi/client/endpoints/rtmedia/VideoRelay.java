/*
 * Relays H264 video between the SCTP stream's SRTP session and a local program named by the label.
 * The program is started with a UDP port number as its only argument. mkRelay wires both
 * directions: RTP arriving on that UDP port is passed to outsrtp, captured and counted in vstats,
 * and packets that outsrtp decrypts are handed back to inrtp. startMedia must follow mkRelay,
 * because it only starts inrtp's receive loop. A side thread writes a clamped bandwidth estimate
 * to the program's standard input until close clears vstats, and close also kills the program and
 * stops inrtp.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;
import com.phono.srtplight.RTPDataSink;
import com.phono.srtplight.RTPProtocolImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

/*
 * Connects a Data Channel to
 * a rtmedia pipe under label.
 */
public class VideoRelay extends AbstractRelay {

    RTPProtocolImpl inrtp;
    private final int localPort;
    private final int remotePort;
    Process proc;

    /**
     * Ports derive from the inherited id: with id 5, inrtp binds 9005 and remotePort is 9006.
     */
    public VideoRelay(SCTPStream s, String lab, SmallScreen screen) throws Exception {
        super(s, lab, screen);
        type = 96;
        Log.debug("VideoRelay init");
        localPort = 9000 + id;
        remotePort = 9000 + id + 1;
    }

    @Override
    void mkRelay() throws Exception {
        super.mkRelay();
        // Sink for packets outsrtp has decrypted. Each is re-sent through inrtp with this relay's
        // payload type, and a send failure is only logged so the stream keeps going.
        RTPDataSink rtpds = (payload, stamp, seqno) -> {
            try {
                Log.debug("forwarding decrypted pkt with stamp" + stamp + " seq " + (int) seqno + " size " + payload.length);
                inrtp.sendPacket(payload, stamp, type);
            } catch (IOException ex) {
                Log.debug("Problem passing on packet to rtp");
            }
        };
        outsrtp.setRTPDataSink(rtpds);
        // Binds localPort and hands each received payload to deliverPayload below.
        inrtp = new RTPProtocolImpl(id + 1, new DatagramSocket(localPort), null, type) {

            @Override
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seq, int mark) {

                try {
                    // The forwarded sequence number comes from getIndex() rather than the 16-bit
                    // seq argument, and is then narrowed to char for outsrtp.
                    long seqno = getIndex();
                    Log.verb("forwarding encrypted pkt " + csrc + " stamp" + stamp + " seq " + seqno + " size " + payload.length + " mark " + mark);
                    outsrtp.sendPacket(payload, stamp, (char) seqno, type, mark == 1);
                    capture(payload, stamp, ssrc, seqno, type, mark);
                    vstats.addStats(stamp, payload.length, csrc);
                    sendAMissed();
                } catch (IOException ex) {
                    Log.debug("Problem passing on packet to srtp");
                }
            }

            @Override
            public void startrecv() {
                // The receive thread gets top priority before super.startrecv starts it, since
                // every video packet from the program passes through it.
                _listen.setPriority(Thread.MAX_PRIORITY);
                super.startrecv();
            }
        };
        inrtp.setSSRC(csrc);
        inrtp.setRealloc(false);
        // localProgram throws for a label that is not a bare file name in the working directory,
        // so mkRelay fails before any process starts; a valid label cam.sh with port 9005 gives
        // ./cam.sh 9005.
        String command = localProgram(label) + " " + localPort;
        if (command != null) {
            Log.warn("command is :" + command);
            startProc(command);
        }
    }

    /**
     * Starts a thread that once a second asks recalcBwe for an estimate in bits per second and
     * writes it to out in kilobits, followed by CRLF. The loop ends when close sets vstats to
     * null, or when a write fails.
     */
    public void setBwePipeQ(OutputStream out) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    OpenOption opts[] = {StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING};
                    Long oval = 0L;
                    while (vstats != null) {
                        try {
                            Thread.sleep(1000);
                            Long val = recalcBwe(bwe, bwe, packetloss);
                            if (val != null) {
                                // Clamped to 256..2500: 3,200,000 becomes 3200 and then 2500, and
                                // 100,000 becomes 100 and then 256.
                                long nval = val / 1000; // express in kbits
                                if (nval > 2500) {
                                    nval = 2500;
                                }
                                if (nval < 256) {
                                    nval = 256;
                                }
                                // Only a changed value is written, so a steady estimate sends
                                // nothing after its first line.
                                if (nval != oval) {
                                    oval = nval;
                                    String mess = "" + nval + "\r\n";
                                    Log.info("updated bwe estimate is " + nval);
                                    out.write(mess.getBytes());
                                    out.flush();
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (IOException ex) {
                    Log.error("Problem with bwe output stream " + ex.getMessage());
                }
            }
        };
        Thread dq = new Thread(r);
        dq.setName("" + csrc + "bwe");
        dq.start();
    }

    /**
     * Returns ./name only for a name with no whitespace that resolves to a direct child of the
     * working directory. Whitespace matters because Runtime.exec splits the command string on it.
     */
    private static String localProgram(String name) throws IOException {
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path prog = base.resolve(name).normalize();
        // sub/prog fails the parent test, and ../prog resolves outside base. a/../b normalizes to
        // b, so its file name no longer equals the name.
        if (name.chars().anyMatch(Character::isWhitespace)
                || !base.equals(prog.getParent())
                || !prog.getFileName().toString().equals(name)) {
            throw new IOException("label is not a program in the working directory: " + name);
        }
        return "./" + name;
    }

    /**
     * Runs the program on a low-priority thread that blocks in waitFor until it exits; proc is set
     * on that thread once exec returns.
     */
    void startProc(final String command) {
        Log.debug("Pipe rtp");
        Thread excer = new Thread("pipe-" + label) {
            @Override
            public void run() {
                try {
                    Log.debug("Building rtp process ");
                    Runtime rt = Runtime.getRuntime();
                    proc = rt.exec(command);
                    Log.debug("video reader execed ");
                    // Both output streams are drained so the program does not stall on a full
                    // pipe.
                    mkGulp(proc.getErrorStream(), "E");
                    mkGulp(proc.getInputStream(), "O");
                    OutputStream os = proc.getOutputStream();
                    setBwePipeQ(os);

                    int exitVal = proc.waitFor();
                    Log.debug("Process exitValue: " + exitVal);
                } catch (Throwable ex) {
                    Log.error(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
            }
        };
        excer.setPriority(Thread.MIN_PRIORITY);
        excer.start();
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        // Builds the offer sent over the data channel: msid and appdata as hex, payload type and
        // csrc as strings, and a fixed H264 codec with a 90 kHz clock.
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);

        return Json
                .createObjectBuilder()
                .add("type", "offer")
                .add("info", Json.createObjectBuilder()
                        .add("msid", msidS)
                        .add("datamid", slice._mid)
                        .add("vtype", "" + type)
                        .add("codec", "H264/90000")
                        .add("appdata", appdataS)
                        .add("csrc", "" + csrc)).build();
    }

    private void mkGulp(final InputStream st, final String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            @Override
            public void run() {
                // Logs each line until end of stream, which comes when the program closes that
                // output or exits.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(st))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Log.debug("gulp " + let + "->" + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.warn("gulp error" + e.getMessage());
                }
            }
        };
        consume.setName("gulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }

    @Override
    public void close(SCTPStream stream) {

        // inrtp is used without a null check, so close expects mkRelay to have run.
        if (proc != null && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }
        inrtp.terminate();
        vstats = null; // stops bwe thread
        super.close(stream);
    }

    @Override
    void startMedia(JsonValue v) throws Exception {

        // This is the only place receiving from the program starts; if mkRelay never ran, it does
        // nothing.
        if (inrtp != null) {
            inrtp.startrecv();

        }
    }
}
