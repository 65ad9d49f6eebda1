/*
 * Stress-tests a rendezvous websocket server by opening clientCount connections, one every 100 ms,
 * with sequential ids prefixed "ZZ". Even ids are answerers that ping themselves through the
 * server to measure round-trip time; odd ids are offerers that repeatedly send a dummy offer plus
 * five candidates to the even id just below them. The nested OfferAnswer registry follows each
 * offer session through a static map so unanswered ones can be reported at the end. A daemon Timer
 * prints aggregate stats and creates connections, while one scheduler thread runs all pings,
 * offers and replies. start() blocks counting down the runtime, drains every tester for the last
 * offer interval, then reports missing answers and exits.
 */
package pe.pi.util.wsstress;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;

public class RDVTester {
    
    private final String wss;
    private final int clientCount;
    private final int base;

    /**
     * Arguments are positional: url prefix, connection count, first id and ping interval in ms.
     * With no arguments only the usage text is printed and nothing runs; a non-numeric count, id
     * or interval makes parseInt or parseLong throw.
     */
    public static void main(String[] args) {
        Log.setLevel(3);
        String wss = "wss://rdv.example/websocket/?finger=";
        int clientCount = 2;
        long pingInterval = 10000;
        int base = 0;

        if (args.length == 0) {
            System.out.println("Usage: java -jar pipe-java-client-RDVTester.jar ${wss} ${socketCount} ${firstIdNumber} ${pingInterval}");
            System.out.println("\twss: websocket address for rdv server e.g. 'wss://rdv.example/websocket/?finger=' ");
            System.out.println("\tsocketCount: number of websocket connections to make e.g. 2000 (note that you'll run out of threads at around 2000)");
            System.out.println("\tfirstIdNumber: the starting number for the (sequential) ids used e.g. 0 (this should be configured to be 1 more than the highest id on the currently running servers)");
            System.out.println("\tpingInterval: time between pings in ms e.g. 2000");
            System.out.println("Example:");
            System.out.println("\tjava -jar pipe-java-client-RDVTester.jar \"wss://signal.example:8020/websocket/?id=\" 2000 6000 10000");
            System.out.println("creates 2000 socket connections to wss://signal.example:8020/websocket/?id= with Ids that range from ZZ6000 to ZZ7999 and pings each of them every 10 seconds");
        } else {
            if (args.length > 0) {
                wss = args[0];
            }
            if (args.length > 1) {
                clientCount = Integer.parseInt(args[1]);
            }
            if (args.length > 2) {
                base = Integer.parseInt(args[2]);
            }
            if (args.length > 3) {
                pingInterval = Long.parseLong(args[3]);
            }
            
            RDVTester stressor = new RDVTester(wss, clientCount, base, pingInterval);
            stressor.start();
        }
    }
    
    /**
     * Set by a connection error, an abnormal close, a failed open or a missed ping; once true, the
     * creation task stops adding connections.
     */
    private boolean failed = false;
    private static String prefix = "ZZ";
    /**
     * Daemon timer shared by all instances; it runs both the stats printer and the
     * connection-creation task, so those two tasks never run at the same time.
     */
    private static final Timer tick = new Timer("RDVTesterTimer", true);
    private final long pingInterval;
    /**
     * Runs every tester's ping and offer schedules and the queued answer and candidate replies on
     * one thread, so a send that blocks delays all of them.
     */
    private final ScheduledExecutorService ex;
    /**
     * Period between offers from each offerer; it also sets how long the final drain window lasts.
     */
    private final long offerInterval;

    private RDVTester(String wss, int clientCount, int base, long pingInterval) {
        this.wss = wss;
        this.clientCount = clientCount;
        this.base = base;
        this.pingInterval = pingInterval;
        this.offerInterval = 45000l;
        this.ex = Executors.newSingleThreadScheduledExecutor();
    }
    /**
     * Appended to by the creation task and read by the stats task and by start(); entry i normally
     * holds id base + i.
     */
    Vector<WssTest> testers = new Vector<WssTest>();
    
    private void start() {
        // Runtime in seconds: 100 ms per connection to create them all, plus two offer intervals;
        // e.g. 2000 clients give (200000 + 90000) / 1000 = 290 s. It is held in an array so the
        // anonymous stats task can read the value that start() keeps decrementing.
        long[] secs = {100 * clientCount + 2l*offerInterval};
        secs[0] = secs[0] / 1000;
        // Every pingInterval, totals stats over all testers: offerers add offer and answer counts
        // and the largest latest offer-to-answer time, answerers add ping round-trip times and
        // pings sent. min starts at pingInterval, so it stays there until a faster round trip is
        // seen.
        tick.schedule(new TimerTask() {
            @Override
            public void run() {
                long max = 0l;
                long min = pingInterval;
                long count = 0l;
                long mcount = 0l;
                long total = 0l;
                long sent = 0l;
                long offers = 0l;
                long answers = 0l;
                long worsta = 0l;
                for (Iterator<WssTest> it = testers.iterator(); it.hasNext();) {
                    WssTest t = it.next();
                     if ( t.offer ){
                        offers+=t.offersSent;
                        answers+=t.answersRcvd;
                        if ( t.oaRtt > worsta){
                            worsta = t.oaRtt;
                        }
                    } else {
                        if (t.lastRtt != null) {
                            Long lastRtt = t.lastRtt;
                            total += lastRtt;
                            if (lastRtt > max) {
                                max = lastRtt;
                            }
                            if (lastRtt < min) {
                                min = lastRtt;
                            }
                            mcount++;
                        }
                        sent += t.sent;
                    }
                    if (t.ws != null && t.isOpen()) {
                        count++;
                    }
                }
                long diff = (offers - answers);
                // -1 shows that no answerer has measured a round trip yet.
                long avg = (mcount > 0) ? total / mcount : -1;
                // Carriage returns on both ends redraw one console line instead of scrolling; O-A
                // is offers still unanswered and DT the worst offer-to-answer time in ms.
                System.out.printf("\r%4d\topen:%05d\tMIN:%05d\tAVG:%05d:\tMAX:%05d\tSENT:%04d\tO:%04d\tO-A:%2d\tDT:%06d\r", 
                        secs[0], count, min, avg, max, sent, offers, diff, worsta);
            }
        }, pingInterval, pingInterval);
        // Creates one connection every 100 ms, using the current list size as the offset from
        // base.
        tick.schedule(new TimerTask() {
            @Override
            public void run() {
                int i = testers.size();
                // Cancelling only stops later runs, so this run still creates one tester. E.g.
                // with clientCount 2, the second run sees size 1, cancels, and still creates id
                // base+1, giving exactly two.
                if (i >= clientCount - 1 || failed) {
                    cancel();
                }
                try {
                    // Only a bad URI throws here; the connection itself opens asynchronously, and
                    // a failed open only sets failed.
                    WssTest t = new WssTest(base + i);
                    testers.add(t);
                } catch (Exception ex) {
                    failed=true;
                    Log.info("failed at " + (base + i) + " because " + ex.getLocalizedMessage());
                }
            }
        }, 100, 100);
        Log.info("\nRuntime is " + secs[0]);
        // Testers are drained when offerInterval seconds remain (45 s with the fixed interval),
        // giving the last offers time to be answered before unanswered sessions are counted.
        long draintime = offerInterval/1000;
        // Interrupts are ignored; each pass counts down one second, and the stats line shows the
        // remaining value.
        while (secs[0] > draintime) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex1) {
            }
            secs[0]--;
        }
        // After this, each tester's next scheduled tick closes its socket with a normal closure
        // instead of pinging or offering.
        testers.forEach(t -> t.drain());
        while (secs[0] > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex1) {
            }
            secs[0]--;
        }
        long now = System.currentTimeMillis();
        // Sessions still in the map never had their answer received; each timing is shown as
        // milliseconds before now, or 0 for a step that never happened.
        OfferAnswer[] missing = OfferAnswer.getMissing();
        Log.info("missed answers " + missing.length);
        for(OfferAnswer m :missing ){
            Log.info("Problem with  "+m.session +
                "\n\tofferSent:"+since(now,m.offerSentAt)+ 
                "\n\tanswerSent:"+since(now,m.answerSentAt)+
                "\n\tanswerRecievedAt:"+since(now,m.answerReceivedAt));
            Log.info(m.offer);
        }
        // Needed to end the JVM, because the scheduler's thread is not a daemon and is never shut
        // down.
        System.exit(0);
    }

    private static long since(long now, Long sent) {
        return sent == null?0:now-sent;
    }
    
    /**
     * JSON form of a data-channel-only session description; it is parsed afresh for every offer,
     * and the answerer echoes it back unchanged as its sdp.
     */
    private static String dummyOfferSdp = 
    "{"+
        "\"contents\":["+
            "{"+
                "\"candidates\":[],"+
                "\"codecs\":[],"+
                "\"sctpmap\":[],"+
                "\"ice\":{"+
                    "\"ufrag\":\"Ph0c\","+
                    "\"pwd\":\"rfyiwdaUeb2qZRUOZ5ssvdKf\","+
                    "\"options\":\"trickle\""+
                "},"+
                "\"media\":{"+
                    "\"type\":\"application\","+
                    "\"port\":\"9\","+
                    "\"proto\":\"UDP/DTLS/SCTP\","+
                    "\"pts\":[\"webrtc-datachannel\"]"+
                "},"+
                "\"connection\":{"+
                    "\"nettype\":\"IN\","+
                    "\"addrtype\":\"IP4\","+
                    "\"address\":\"0.0.0.0\""+
                "},"+
                "\"fingerprint\":{"+
                    "\"hash\":\"sha-256\","+
                    "\"print\":\"38:26:C2:10:79:95:70:FD:03:85:22:A5:C9:A3:52:E7:90:6B:F2:7F:83:55:01:F2:5E:F1:77:E6:F5:14:32:CC\","+
                    "\"required\":\"1\""+
                "},"+
                "\"setup\":\"actpass\","+
                "\"mid\":\"0\""+
            "}"+
        "],"+
        "\"session\":{"+
            "\"username\":\"-\","+
            "\"id\":\"4021838545862583243\","+
            "\"ver\":\"2\","+
            "\"nettype\":\"IN\","+
            "\"addrtype\":\"IP4\","+
            "\"address\":\"127.0.0.1\""+
        "},"+
        "\"group\":{"+
            "\"type\":\"BUNDLE\","+
            "\"contents\":[\"0\"],"+
            "\"midSem\":[\"\",\"WMS\"]"+
        "}"+
    "}";
    /**
     * Fixed candidate object, sent five times after each offer and once in reply to each candidate
     * an answerer receives.
     */
    private static String dummyCandidate = 
                "{"+
                    "\"rport\":\"47599\","+
                    "\"component\":\"1\","+
                    "\"generation\":\"0\","+
                    "\"protocol\":\"udp\","+
                    "\"priority\":\"41623295\","+
                    "\"foundation\":\"2851366094\","+
                    "\"type\":\"relay\","+
                    "\"port\":\"64184\","+
                    "\"ip\":\"203.0.113.10\","+
                    "\"raddr\":\"203.0.113.20\""+
                "}";
    /**
     * Follows each offer session from offer sent, through answer sent by the peer tester in this
     * same process, to answer received by the offerer. Received sessions are removed, so whatever
     * remains in the static map at the end was never answered.
     */
    private static class OfferAnswer {
        static ConcurrentHashMap<String, OfferAnswer> inflight = new ConcurrentHashMap<>();
        final String session;
        final String offer;
        Long offerSentAt, answerSentAt, answerReceivedAt;
        private String answer;

        OfferAnswer(String offer, String session){
            this.session=session;
            this.offer = offer;
            this.offerSentAt = System.currentTimeMillis();
        }

        void setAnswer(String answer) {
            this.answer = answer;
            this.answerSentAt = System.currentTimeMillis();
        }
        /**
         * A repeated session key is logged and the first record is kept, so the earlier offer's
         * timestamps are the ones reported.
         */
        static void sentOffer(String offer, String session){
            if ( inflight.containsKey(session)){
                Log.error("duplicate add of session "+session);
            } else {
                inflight.put(session,new OfferAnswer(offer, session));
            }
        }

        /**
         * An answer for a session that was already received or never registered is logged and not
         * recorded.
         */
        static void sentAnswer(String answer, String session) {
            OfferAnswer oa = inflight.get(session);
            if ( oa != null){
                oa.setAnswer(answer);
            } else {
                Log.error("Offer with no session ?!! "+session);
            }
        }
        
        /**
         * Removing the entry is what marks the offer as answered.
         */
        static void recvdAnswer(String session) {
            OfferAnswer oa = inflight.remove(session);
            if ( oa == null){
                Log.error("Answer without offer/session ?!! "+session);
            }
        }

        /**
         * Snapshot of the sessions still unanswered when it is called.
         */
        static OfferAnswer[] getMissing() {
            return inflight.values().stream().toArray(OfferAnswer[]::new);
        }
    }

    /**
     * One websocket client whose role comes from the parity of its id; listener callbacks arrive
     * on HTTP client threads, while its periodic work and replies run on the shared scheduler.
     */
    private class WssTest implements WebSocket.Listener {
        final String myAddress;
        /**
         * Time carried by the last self-ping that came back; it starts at open time so the
         * liveness check in sendPing has a baseline.
         */
        private long pingSeen;
        boolean offer = false;
        Long lastRtt;
        WebSocket ws;
        long sent;
        /**
         * Offer-to-answer time in ms for the latest answer received.
         */
        long oaRtt;
        String pair;
        int answersSent;
        int offersSent;
        int answersRcvd;

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            Log.error("got error on " + myAddress + " ->" + error.getMessage());
            failed = true;
            WebSocket.Listener.super.onError(webSocket, error);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            Log.debug("got disconnected on " + myAddress + " ->" + reason + " " + statusCode);
            // A normal closure, such as the one dropWs sends while draining, does not count as a
            // failure.
            failed |= (statusCode != WebSocket.NORMAL_CLOSURE);
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are logged and discarded rather than buffered.
            if (last) {
                String msg = data.toString();
                Log.debug("inbound websocket message: " + msg);
                StringReader s = new StringReader(msg);

                JsonReader reader = Json.createReader(s);
                // A message that is not a JSON object throws here inside the listener.
                JsonObject message = (JsonObject) reader.read();
                String from = message.getString("from", "unknown");
                String to = message.getString("to", "unknown");
                String type = message.getString("type", "unknown");

                // Messages from itself are ping echoes; any other sender is a signalling peer.
                if (to.equalsIgnoreCase(myAddress)) {
                    if (from.equalsIgnoreCase(myAddress)) {
                        if (type.equalsIgnoreCase("ping")) {
                            pingSeen = message.getJsonNumber("time").longValue();
                            // Measured from the time the ping carried; e.g. a ping sent at 1000
                            // and seen at 1040 gives 40 ms.
                            lastRtt = System.currentTimeMillis() - pingSeen;
                            Log.debug("saw ping " + pingSeen);
                        }
                    } else {
                        Log.debug("inbound type: " + type+" i am a "+(offer?"offerer":"answerer"));
                        if (type.equalsIgnoreCase("offer")) {
                            if (offer) {
                                Log.error("mixup in offer-answer for " + myAddress);
                            } else {
                                Log.debug("Queue an answer");
                                // The reply goes to the scheduler because sendJson blocks until
                                // the send completes, which keeps the listener thread free.
                                ex.execute(() -> {
                                    try {
                                        sendAnswer(from, message);
                                    } catch (Throwable x){
                                        Log.error("cant send answer");
                                        x.printStackTrace();
                                    }
                                });
                            }
                        } else if (type.equalsIgnoreCase("answer")) {
                            if (offer) {
                                String session = message.getString("session");
                                // The session is built by sendOffer as pair-offerer-millis, so the
                                // third part is the send time; e.g. ZZ0-ZZ1-5000 received at 5120
                                // gives oaRtt 120. A session of any other shape is ignored and not
                                // counted.
                                String[] bits = session.split("-");
                                if ( bits.length==3){
                                    long sentAt = Long.parseLong(bits[2]);
                                    oaRtt = System.currentTimeMillis() - sentAt;
                                    answersRcvd++;
                                    OfferAnswer.recvdAnswer(session);
                                }
                            } else {
                                Log.error("mixup in answer-offer for " + myAddress);
                            }
                        } else if (type.equalsIgnoreCase("candidate")) {
                            // Only answerers reply to candidates, each with one dummy candidate
                            // under the same session; offerers ignore the candidates they receive.
                            if (!offer) {
                                String session = message.getString("session");

                                ex.execute(() -> {
                                    try {
                                        sendCandidate(from, session);
                                    } catch (Throwable x){
                                        Log.error("cant send answer candidate");
                                        x.printStackTrace();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Log.error("mixup in 'to' address for " + myAddress + " got " + msg);
                }
            } else {
                Log.error("partial websocket message!" + data);
            }
            // The default implementation requests the next message; without that request no
            // further messages would be delivered.
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        /**
         * Sends a normal close only while both directions are open, so later draining ticks do
         * nothing once the socket is closing.
         */
        void dropWs() {
            if (!ws.isInputClosed() && !ws.isOutputClosed()) {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
        }

        /**
         * ws is assigned only here, so sending and isOpen depend on this callback having run.
         * Answerers ping themselves every pingInterval; offerers send their first offer after 50
         * ms and then one every offerInterval. Once drained, each tick closes the socket instead.
         */
        @Override
        public void onOpen(WebSocket webSocket) {
            Log.debug("Got connected to: " + wssUrl);
            try {
                ws = webSocket;
                if (!offer) {
                    pingSeen = System.currentTimeMillis();
                    ex.scheduleAtFixedRate(() -> {
                        if (!drain) {
                            sendPing();
                        } else {
                            dropWs();
                        }
                    }, pingInterval, pingInterval, TimeUnit.MILLISECONDS);
                } else {
                    ex.scheduleAtFixedRate(() -> {
                        if (!drain) {
                            sendOffer(pair);
                        } else {
                            dropWs();
                        }
                    }, 50, offerInterval, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t){
                Log.error("got "+t.getMessage());
                t.printStackTrace();
            }
            // The default onOpen requests the first message.
            WebSocket.Listener.super.onOpen(webSocket);
        }
        private boolean drain = false;
        private final String wssUrl;
        private WssTest(int i) throws URISyntaxException, IOException {
            this.myAddress = prefix + i;
            WebSocket.Builder wsbuilder = HttpClient.newHttpClient().newWebSocketBuilder();
            this.wssUrl = wss + myAddress;
            // Odd ids offer to the even id just below them, so base decides the pairing; e.g. with
            // base 6000, ZZ6001 offers to ZZ6000, but with an odd base the lowest id would offer
            // to an id outside the run.
            this.offer = (i % 2 == 1);
            if (offer) {
                this.pair = prefix + (i - 1);
                Log.debug("pair is "+this.pair);
            }
            makeWs(wsbuilder);
        }
        void makeWs(WebSocket.Builder wsbuilder) throws URISyntaxException, IOException {
            URI dcUri = new URI(wssUrl);
            Log.debug("ws URI is : "+dcUri.toASCIIString());
            Log.debug("Started Connect to : " + this.wssUrl);
             // Connects asynchronously with a 50 s timeout; the constructor returns before the
             // socket opens.
             wsbuilder.connectTimeout(Duration.ofMillis(50000)).buildAsync(dcUri, this).whenCompleteAsync((result, ex) -> {
                if (ex != null) {
                    Log.error("open failed on " + dcUri + " because " + ex.getMessage());
                    failed = true;
                } else {
                    Log.debug("connected on " + dcUri);
                }
            });
        }

        public void drain() {
            this.drain = true;
        }

        void sendPing() {
            if (!drain) {
                long now = System.currentTimeMillis();
                JsonObject pjo = Json.createObjectBuilder()
                        .add("to", myAddress)
                        .add("from", myAddress)
                        .add("type", "ping")
                        .add("time", now)
                        .build();
                sendJson(pjo);
                sent++;
                // Liveness check: if no ping echo has come back within pingInterval plus 2 s, the
                // socket is aborted and the run marked failed; e.g. with 10000 ms, a gap over
                // 12000 ms trips it.
                if (now - pingSeen > (pingInterval + 2000)) {
                    Log.error("Lost websocket " + myAddress + " no ping for " + (now - pingSeen) + " ms.");
                    failed = true;
                    ws.abort();
                }
            }
        }

        public String sendJson(JsonObject jo) {
            StringWriter stWriter = new StringWriter();
            try ( JsonWriter jsonWriter = Json.createWriter(stWriter);) {
                jsonWriter.writeObject(jo);
            }
            String jsonData = stWriter.toString();
            Log.debug("sending : " + jsonData);
            try {
                // Blocks until the send completes; a failure is logged, and the serialized text is
                // still returned, so callers record it as sent.
                ws.sendText(jsonData, true).get();
            } catch (Exception ex) {
                Log.error("send failed on " + jo + " because " + ex.getMessage());
            }
            return jsonData;
        }

        /**
         * Echoes the offer's session and sdp back to the sender, then records the answer's send
         * time in the registry.
         */
        public void sendAnswer(String to, JsonObject offer) {
            String session = offer.getString("session");
            JsonValue sdp = offer.get("sdp");
            JsonObject answer = Json.createObjectBuilder()
                    .add("to", to)
                    .add("from", this.myAddress)
                    .add("type", "answer")
                    .add("session", session)
                    .add("sdp", sdp)
                    .build();
            String js = this.sendJson(answer);
            OfferAnswer.sentAnswer(js, session);
            answersSent++;
        }

        public void sendOffer(String to) {
            StringReader s = new StringReader(dummyOfferSdp);
            JsonReader reader = Json.createReader(s);
            JsonObject sdp = (JsonObject) reader.read();
            // Including the millisecond send time makes each session key unique per offer and lets
            // the offerer compute the round trip from the answer alone.
            String session = to+"-"+this.myAddress+"-"+System.currentTimeMillis();
            JsonObject offer = Json.createObjectBuilder()
                    .add("to", to)
                    .add("from", this.myAddress)
                    .add("type", "offer")
                    .add("session", session)
                    .add("seq", offersSent)
                    .add("sdp", sdp)
                    .build();
            String js = this.sendJson(offer);
            // The serialized offer text is stored, and it is what gets logged for a session that
            // goes unanswered.
            OfferAnswer.sentOffer(js, session);
            offersSent++;
            // The answerer replies to each of these five candidates, so each offer brings back one
            // answer and five candidates.
            for ( int i =0 ; i < 5 ; i++ ){
                sendCandidate( to,  session);
            }
        }

        public void sendCandidate(String to, String session) {
            StringReader s = new StringReader(dummyCandidate);
            JsonReader reader = Json.createReader(s);
            JsonObject c = (JsonObject) reader.read();
            
            JsonObject candy = Json.createObjectBuilder()
                    .add("from", this.myAddress)
                    .add("to", to)
                    .add("type", "candidate")
                    .add("sdpMLineIndex", "0")
                    .add("session", session)
                    .add("candidate", c)
                    .build();
            sendJson(candy);
        }

        /**
         * False until onOpen has set ws, and false once either direction has closed.
         */
        private boolean isOpen() {
            return (ws != null && !ws.isInputClosed() && !ws.isOutputClosed());
        }

    }
}
