/*
 * Bridges one audio stream between an external program, reached with plain RTP over loopback UDP,
 * and SRTP carried over the ICE transport of a slice connection. An upgrade message builds the
 * offer, sets up both legs in mkRelay and launches the program; an answer message starts both
 * receivers. Encrypted packets from the transport are filtered by payload type into packetQueue,
 * which the socket from mkDS hands to outsrtp; decrypted payloads pass to inrtp and the program.
 * Packets from the program enter inrtp, get an NTP stamp and leave through outsrtp and that
 * socket. setICE must run before the upgrade.
 */
package pe.pi.client.endpoints.rtmedia;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPDataSink;
import com.phono.srtplight.RTPProtocolImpl;
import com.phono.srtplight.SRTPProtocolImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.NotActiveException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class AudioRelay extends JsonEndpoint implements NeedsICE {

    /**
     * inrtp is the plain loopback leg to the external program and outsrtp the encrypted leg over
     * the ICE transport. Each one forwards what it receives to the other.
     */
    RTPProtocolImpl inrtp;
    SRTPProtocolImpl outsrtp;
    int vtype = 111;

    SliceConnectJSON slice;

    /**
     * The constructor fills msid and appdata with random bytes, and the offer carries them as hex.
     */
    byte[] msid = new byte[10];
    byte[] appdata = new byte[10];
    long csrc;
    /**
     * Both ports derive from the static id. The first instance raises id from 10 to 12 and gets
     * local port 8012 and remote port 8013; the next gets 8014 and 8015.
     */
    private final int localPort, remotePort;
    private final String label;
    private String[] commandArgs;
    Process proc;

    protected final SCTPStream stream;

    /**
     * Holds at most 10 encrypted packets between the transport callback that fills it and the
     * socket receive that drains it.
     */
    final BlockingQueue<DatagramPacket> packetQueue;

    protected static final long msb0baseTime = 2085978496000L;
    protected static final long msb1baseTime = -2208988800000L;
    /**
     * All instances share this counter, and each constructor raises it by 2. Every relay therefore
     * gets its own port pair, plus the ids id and id + 1 for its two protocol objects.
     */
    static int id = 10;

    public AudioRelay(SCTPStream s, String lab, SmallScreen screen) throws Exception {
        super(s);
        stream = s;
        Log.debug("AudioRelay init");
        id += 2;

        localPort = 8000 + id;
        remotePort = 8000 + id + 1;
        SecureRandom r = new SecureRandom();
        r.nextBytes(msid);
        r.nextBytes(appdata);
        csrc = Math.abs(r.nextInt());
        label = lab;
        packetQueue = new ArrayBlockingQueue<>(10);
    }

    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }

    /**
     * Builds a DatagramSocket that reads and writes no network itself. Received packets come from
     * packetQueue, and sent ones go out through the slice channel, so the SRTP code runs over the
     * ICE transport.
     */
    DatagramSocket mkDS() throws Exception {
        AudioRelay that = this;
        return new DatagramSocket() {

            @Override
            public void close() {
                // Closing the socket also closes this endpoint, so a receive timeout tears down
                // the whole relay.
                super.close();
                try {
                    that.close(stream);
                } catch (Exception ex) {
                    Log.debug("closing fake datagramSocket problem " + ex);
                }
            }

            @Override
            public synchronized void receive(DatagramPacket p) throws IOException {
                DatagramPacket pkt;
                try {
                    Log.debug("polling for encrypted srtp packet.");
                    // Waits up to 5 seconds. If no packet arrives, or the wait is interrupted, the
                    // socket closes and the caller gets InterruptedIOException.
                    pkt = packetQueue.poll(5, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    close();
                    throw new InterruptedIOException(ex.getMessage());
                }
                Log.debug("got encrypted srtp packet.");
                if (pkt != null) {
                    // The caller's packet is pointed at the queued packet's buffer, offset and
                    // length, not filled with a copy.
                    p.setData(pkt.getData(), pkt.getOffset(), pkt.getLength());
                    p.setLength(pkt.getLength());
                } else {
                    close();
                    throw new InterruptedIOException("Empty packet");
                }
            }

            @Override
            public void send(DatagramPacket p) throws IOException {
                // After close, sending throws NotActiveException and writes nothing to the
                // channel. The packet's address is never used.
                if (isClosed() == false) {
                    Log.debug("sending pkt with size" + p.getLength());
                    slice.getCDT().send(p.getData(), p.getOffset(), p.getLength());
                } else {
                    throw new NotActiveException("Closed fake socket");
                }
            }

            // Both connect overloads do nothing, because packets reach the peer through the slice
            // channel.
            @Override
            public void connect(SocketAddress s) {
            }

            @Override
            public void connect(InetAddress s, int port) {
            }
        };
    }

    String mkRelay() throws Exception {
        // label must resolve to a path inside the working directory, and not the directory itself.
        // For example, ../x throws IOException before anything is wired.
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path program = base.resolve(label).normalize();
        if (!program.startsWith(base) || program.equals(base)) {
            throw new IOException("Relay program outside working directory: " + label);
        }
        String rtpUrl = "rtp://127.0.0.1:" + remotePort + ":127.0.0.1:" + localPort;
        // startProc uses commandArgs in preference to the single command string, so a label is
        // always passed as one argument.
        commandArgs = new String[]{"./" + label, rtpUrl};
        String command = "./" + label + " " + rtpUrl;
        Properties[] cprops = slice.extractCryptoProps();
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair sel = tr.getSelectedCandidatePair();
        // Runs for each event the ICE transport delivers. Only packets whose masked payload type
        // equals vtype are queued.
        EventHandler onRTP = (RTCEventData evd) -> {
            Log.debug("inbound encrypted srtp packet.");
            if (evd != null && evd instanceof RTCRtpPacket) {
                try {
                    RTCRtpPacket pkt = (RTCRtpPacket) evd;
                    DatagramPacket data = pkt.data;
                    // Byte 1 of an RTP header is marker plus payload type; with the marker masked
                    // off, 111 matches vtype. Anything else, including RTCP, is dropped.
                    if ((vtype == (0x7f & data.getData()[data.getOffset() + 1]))) {
                        // If the queue is still full after 500 ms, offer gives up and this packet
                        // is not queued.
                        packetQueue.offer(data, 500, TimeUnit.MILLISECONDS);
                        Log.debug("offered encrypted srtp packet.");
                    } else {
                        Log.debug("dropping RTCP packet.");
                    }
                } catch (InterruptedException ex) {
                    Log.verb("Timeout when pushing srtp packet");
                }
            }
        };
        tr.onRTP = onRTP;
        EventHandler ocpc = tr.oncandidatepairchange;
        // Wraps the existing pair-change handler, which still runs first. onRTP is then assigned
        // again, so it is still the transport's RTP handler after the pair changes.
        tr.oncandidatepairchange = (RTCEventData d) -> {
            Log.debug("candidate pair changed after audio came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel1 = (RTCIceCandidatePair) d;
            tr.onRTP = onRTP;
        };
        DatagramSocket ds = mkDS();
        // The crypto property pair is ordered by DTLS role before being handed to SRTP, as
        // described at flipProps.
        Properties[] flip = flipProps(cprops);
        outsrtp = new SRTPProtocolImpl(id, ds, null, vtype, flip[0], flip[1]);
        outsrtp.setSSRC(csrc);
        outsrtp.setRealloc(true);
        // Decrypted inbound payloads keep their stamp and go out as plain RTP to the program.
        RTPDataSink rtpds = (byte[] payload, long stamp, long seqno) -> {
            try {
                Log.debug("forwarding decrypted pkt with stamp" + stamp + " seq " + (int) seqno + " size " + payload.length);
                inrtp.sendPacket(payload, stamp, vtype);
            } catch (IOException ex) {
                Log.verb("Problem passing on packet to rtp");
            }
        };
        outsrtp.setRTPDataSink(rtpds);
        InetSocketAddress far = new InetSocketAddress("127.0.0.1", remotePort);
        InetSocketAddress near = new InetSocketAddress("127.0.0.1", localPort);
        // The Java side binds localPort and sends to remotePort, both on 127.0.0.1. These are the
        // two ports placed in rtpUrl for the program.
        inrtp = new RTPProtocolImpl(id + 1, new DatagramSocket(near), far, vtype) {
            // Wall-clock start time, used as the zero point when converting stamps from the
            // program to NTP.
            long startStamp = System.currentTimeMillis();

            @Override
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno) {
                try {
                    // Dividing by 48 treats the RTP stamp as the 48 kHz Opus clock the offer
                    // declares, e.g. 48000 becomes start plus one second.
                    long ntpstamp = AudioRelay.toNtpTime(startStamp + (stamp / 48));
                    Log.verb("forwarding encrypted pkt with ntpstamp" + ntpstamp + " seq " + ((int) seqno) + " size " + payload.length);
                    outsrtp.sendPacket(payload, ntpstamp, vtype);
                } catch (IOException ex) {
                    Log.verb("Problem passing on packet to srtp");
                }
            }
        };
        inrtp.setSSRC(csrc);
        inrtp.setRealloc(true);
        // onJsonMessage logs the returned command and passes it to startProc. A subclass that
        // returns null causes no process to be started.
        return command;
    }

    /**
     * Converts Java milliseconds to a 64-bit NTP value, with whole seconds in the upper 32 bits
     * and a binary fraction of a second in the lower 32.
     */
    static protected long toNtpTime(long t) {
        boolean useBase1 = t < msb0baseTime; // time < Feb-2036
        long baseTime;
        if (useBase1) {
            baseTime = t - msb1baseTime; // dates <= Feb-2036
        } else {
            // if base0 needed for dates >= Feb-2036
            baseTime = t - msb0baseTime;
        }

        long seconds = baseTime / 1000;
        // The leftover milliseconds are scaled to units of 2^-32 seconds. For a baseTime of 1500,
        // seconds is 1 and fraction is 500 * 0x100000000 / 1000 = 0x80000000. With the 1900 base,
        // seconds becomes 0x80000001, and the result is that value shifted up 32 bits, ORed with
        // 0x80000000.
        long fraction = ((baseTime % 1000) * 0x100000000L / 1000);

        if (useBase1) {
            seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900 used
        }
        return seconds << 32 | fraction;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObject ret = null;
        Log.debug("inbound ->" + messj.toString());
        // getString throws if the message has no string type. Messages of any other type than
        // upgrade or answer get a null reply.
        String type = messj.getString("type");
        if (type.equalsIgnoreCase("upgrade")) {
            try {
                // The offer is built before mkRelay runs. A failure in either step, or in starting
                // the process, turns the reply into an object of type exception.
                ret = mkaudioComponent(slice);
                String command = mkRelay();
                if (command != null) {
                    Log.warn("command is :" + command);
                    startProc(command);
                }
            } catch (Exception ex) {
                ret = Json.createObjectBuilder().add("type", "exception").build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        if (type.equalsIgnoreCase("answer")) {
            Log.debug("got answer now starting RTP");
            try {
                // The null checks cover an answer that arrives without a prior upgrade, and a
                // subclass that leaves a leg unset.
                if (inrtp != null) {
                    inrtp.startrecv();
                }
                if (outsrtp != null) {
                    outsrtp.startrecv();
                }
                ret = Json.createObjectBuilder().add("type", "ok").build();
            } catch (Exception ex) {
                ret = Json.createObjectBuilder().add("type", "exception").build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void close(SCTPStream aThis) {
        // The process is destroyed only while it is still alive, and each leg that was created is
        // terminated.
        if (proc != null && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }
        if (inrtp != null) {
            inrtp.terminate();
        }
        if (outsrtp != null) {
            outsrtp.terminate();
        }
    }

    void startProc(String command) {
        Log.debug("Pipe rtp");
        // The process is run and awaited in its own low-priority thread, so onJsonMessage can
        // return the offer without waiting.
        Thread excer = new Thread("pipe-" + label) {
            @Override
            public void run() {
                try {
                    Log.debug("Building rtp process ");
                    Runtime rt = Runtime.getRuntime();
                    if (commandArgs != null) {
                        proc = rt.exec(commandArgs);
                    } else {
                        proc = rt.exec(command);
                    }
                    Log.debug("mic reader execed ");
                    // stderr and stdout are drained in separate threads, because a pipe that is
                    // never read can fill and stall the child process.
                    mkGulp(proc.getErrorStream(), "E");
                    mkGulp(proc.getInputStream(), "O");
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

    private JsonObject mkaudioComponent(SliceConnectJSON slice) {
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);
        String farPrint = slice.getFarFingerprint().replaceAll(":", "");
        Log.debug("farprint is " + farPrint);
        return Json.createObjectBuilder().add("type", "offer")
                .add("info", Json.createObjectBuilder()
                        .add("msid", msidS)
                        .add("datamid", slice._mid)
                        .add("vtype", "" + vtype)
                        .add("codec", "opus/48000/2")
                        .add("appdata", appdataS)
                        .add("csrc", "" + csrc)
                )
                .build();
    }

    /**
     * Reads lines until the end of the stream and logs each one tagged with let. Closing the
     * reader at the end also closes the stream.
     */
    private void mkGulp(InputStream st, final String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            @Override
            public void run() {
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

    /**
     * Returns the pair unchanged when this side is the DTLS client, and otherwise with the two
     * entries swapped, so {a, b} becomes {b, a}. cprops must hold at least two entries.
     */
    protected Properties[] flipProps(Properties[] cprops) {
        boolean client = slice.getMice().getDtlsClientRole();
        Properties svp[] = {cprops[1], cprops[0]};
        return (client ? cprops : svp);
    }
}
