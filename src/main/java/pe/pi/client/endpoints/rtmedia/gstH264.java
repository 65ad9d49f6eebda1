package pe.pi.client.endpoints.rtmedia;

import biz.source_code.base64Coder.Base64Coder;

import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;
import pe.pi.util.Hexer;

public class gstH264
        extends JsonEndpoint
        implements NeedsICE, Runnable {

    int vtype = 96;
    SliceConnectJSON slice;
    byte[] msid = new byte[10];
    byte[] appdata = new byte[10];
    long csrc;
    /**
     * Shared across instances and raised by 4 in each constructor, so ports step by 4: the first
     * instance uses 9014 and the second 9018.
     */
    static int id = 10;
    private final String label;

    Process proc;
    private Exception _lastx;
    private DatagramSocket ds;
    private int localPort;
    volatile Thread listen;

    public gstH264(SCTPStream s, String lab, SmallScreen screen) throws Exception {
        super(s);
        Log.debug("gstH264 init");
        id = id + 4;
        localPort = 9000 + id;
        // msid, appdata and csrc are random per instance and are reused in both the offer and the
        // command line.
        SecureRandom r = new SecureRandom();
        r.nextBytes(msid);
        r.nextBytes(appdata);
        csrc = Math.abs(r.nextInt());
        label = lab;
    }

    @Override
    public void run() {

        // One datagram fits in 1500 bytes; receive cuts a longer one to that size.
        byte[] data = new byte[1500]; // largest packet size to expect.
        DatagramPacket dp = new DatagramPacket(data, data.length);
        Log.debug("Max Datagram size " + data.length);
        Log.debug("address is  " + ds.getLocalSocketAddress().toString());
        dp = new DatagramPacket(data, data.length);

        // receive times out every second (see mkRelay). A timeout is logged and kept in _lastx
        // like any other failure, and the loop then rechecks listen.
        while (listen != null) {
            try {
                Log.verb("udp loop");
                ds.receive(dp);
                Log.verb("forwarding " + dp.getLength());
                // The buffer is reused, so each datagram is sent before the next receive
                // overwrites it.
                slice.getCDT().send(dp.getData(), dp.getOffset(), dp.getLength());

            } catch (Exception x) {
                Log.error(this.getClass().getSimpleName() + " " + x.toString());
                _lastx = x;
            }
        }
    }

    String mkRelay() throws Exception {
        // Each crypto property's key-params value is split on colons, and its second field is
        // base64-decoded to hex. keys has two slots: a third property would overflow it, and with
        // only one property the second key appears as null in the command.
        Properties[] cprops = slice.extractCryptoProps();
        String[] keys = new String[2];
        for (int n = 0; n < cprops.length; n++) {
            String kb64 = cprops[n].getProperty("key-params");
            String[] kb64a = kb64.split(":");
            byte[] keyb = Base64Coder.decode(kb64a[1]);
            keys[n] = Hexer.getHex(keyb);
        }

        ds = new DatagramSocket(localPort);
        ds.setSoTimeout(1000);
        // The thread is built here but only started by an answer message.
        listen = new Thread(this);
        listen.setPriority(Thread.MAX_PRIORITY);
        listen.setName("GST" + id);
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
        cp.getRemote();
        String command = localProgram(label) + " " + csrc + " " + vtype + " " + keys[0] + " " + keys[1] + " 127.0.0.1 " + localPort;
        Log.debug("command is " + command);
        return command;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObject ret = null;
        Log.debug("inbound ->" + messj.toString());
        // getString throws if type is missing or not a string. Types other than upgrade and answer
        // get a null reply.
        String type = messj.getString("type");
        if (type.equalsIgnoreCase("upgrade")) {
            try {
                // The offer is built before mkRelay, so if mkRelay or startProc throws, the reply
                // becomes an exception message; failures inside the program's own thread are only
                // logged.
                ret = mkvideoComponent(slice);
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
                // An answer before a successful upgrade finds listen null, and a second answer
                // starts an already started thread. Either throws and is answered with an
                // exception message.
                listen.start();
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
    public void close(SCTPStream stream) {

        if (proc != null && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }
        // Ends the receive loop at its next timeout, and frees the port.
        listen = null;
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * Same check as in VideoRelay: only a bare name without whitespace in the working directory is
     * accepted, returned as ./name.
     */
    private static String localProgram(String name) throws IOException {
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path prog = base.resolve(name).normalize();
        if (name.chars().anyMatch(Character::isWhitespace)
                || !base.equals(prog.getParent())
                || !prog.getFileName().toString().equals(name)) {
            throw new IOException("label is not a program in the working directory: " + name);
        }
        return "./" + name;
    }

    /**
     * Drains both outputs on gulp threads and waits for exit. Unlike VideoRelay, the program's
     * standard input is left unused.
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

    private JsonObject mkvideoComponent(SliceConnectJSON slice) {
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);
        // The far fingerprint with colons removed is only logged, not placed in the offer.
        String farPrint = slice.getFarFingerprint().replaceAll(":", "");
        Log.debug("farprint is " + farPrint);

        return Json
                .createObjectBuilder()
                .add("type", "offer")
                .add("info", Json.createObjectBuilder()
                        .add("msid", msidS)
                        .add("datamid", slice._mid)
                        .add("vtype", "" + vtype)
                        .add("codec", "H264/90000")
                        .add("appdata", appdataS)
                        .add("csrc", "" + csrc)).build();
    }

    private void mkGulp(final InputStream st, final String let) {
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
     * Returns the crypto properties as given when this side is the DTLS client. Otherwise it
     * returns a new two-element array with the first two swapped.
     */
    protected Properties[] flipProps(Properties[] cprops) {
        boolean client = slice.getMice().getDtlsClientRole();
        Properties[] svp = {cprops[1], cprops[0]};
        return client ? cprops : svp; // choose the right one....
    }

    @Override
    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }
}
