/*
 * Keeps a websocket open to a rendezvous server and uses it to swap ICE offers, answers and
 * candidates as JSON objects. makeWs(String) stores the URI and starts a thread that keeps calling
 * makeWs() until a socket is open. onOpen then starts a self-ping, draws the QR text and, if
 * connectTo set a pair id, sends offers. Text frames are joined in onText and parsed by
 * textMessageTask, which accepts a sender only if it is the pair, a friend print, or a stranger
 * with a correct nonsense hash while unowned or public; it then routes the message to the
 * IceConnectJSON kept for its session id. Sends, pings, pairing, session cleanup and ICE start all
 * run on one low-priority executor thread, so they never overlap.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.bouncycastle.crypto.digests.SHA256Digest;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.CandidateSender;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.clients.endpoints.sensor.LedEndPoint;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.Hexer;

/**
 * Websocket connection to the rendezvous server, used to exchange
 * offers, answers and candidates for ICE sessions.
 */
public abstract class RDVSocket implements WebSocket.Listener, CandidateSender {

  /**
   * Certificate print from getPrint(false); it is the "to" and "from" of self-pings, it is
   * compared case-insensitively with each inbound "from", and it is split at 32 characters in
   * getBTchars.
   */
  private final String myAddress;
  private final JksCertMaker cert;
  private SmallScreen screen;
  /**
   * Nonce from the certificate; its hex form is shown in the QR text and is the value
   * checkNonsense hashes with.
   */
  private byte[] nonce;
  /**
   * Current socket, set in onOpen and cleared in dropWs; onClose only reconnects when the closing
   * socket is still this one.
   */
  private WebSocket ws;
  private BiFunction<String, SCTPStream, SCTPStreamListener> funMapper;
  private String prefixUrl = "";
  /**
   * Count of consecutive failures, reset to 0 in onOpen; reconnect delays grow linearly with it.
   */
  private int fails = 0;

  /**
   * Base delay in ms, used as the connect timeout, as the backoff unit and as part of the ping
   * loss limit.
   */
  public static long reTryTime = 10000;

  /**
   * Time value carried by the last echo of our own ping; because we sent it, it is on this host's
   * clock.
   */
  private long pingSeen;
  private long pingInterval = 30000;
  private String pairId;
  private String pairSession;
  /**
   * Future handed back to the websocket for partial frames; completed when the last fragment
   * arrives, then replaced with a new one.
   */
  CompletableFuture<?> accumulatedString = new CompletableFuture<>();
  ArrayList<CharSequence> stringList = new ArrayList();
  private URI uri;
  /**
   * The only executor; being single-threaded, every task submitted here runs strictly after the
   * ones before it.
   */
  private final ScheduledExecutorService ex_service = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
    Thread ret = new Thread(r, "RDVSocket");
    ret.setPriority(Thread.MIN_PRIORITY);
    return ret;
  });

  private ScheduledFuture<?> pinger;
  /**
   * Repeating offer task, live only while unowned with a pair id set.
   */
  private ScheduledFuture<?> pairer;
  /**
   * Cleanup task of the most recently created inbound session; each session's task also keeps its
   * own handle.
   */
  private ScheduledFuture<?> udppoller;

  /**
   * The cast needs the holder to be a JksCertMaker, otherwise it throws ClassCastException. No
   * socket is opened here; makeWs(String) must be called afterwards.
   */
  public RDVSocket(SmallScreen screen, CertHolder certHolder) throws IOException {
    this.cert = (JksCertMaker) certHolder;
    this.myAddress = certHolder.getPrint(false);
    nonce = cert.getNonce();
    this.screen = screen;
    this.screen.showMessage("connecting...");
    this.screen.setStatus("I", "0");
    setOwned(false);
    doGcs();
  }

  public String getPrefixUrl() {
    return prefixUrl;
  }

  public void setPrefixUrl(String prefix) {
    this.prefixUrl = prefix;
  }

  /**
   * Not the Listener callback (that one takes a WebSocket); it only resets the status.
   */
  public void onClose(int statusCode, String reason) {
    // log it and switch to reset state.
    this.screen.setStatus("I", "0");
    Log.warn("websocket closed unexpectedly ");
  }

  /**
   * With address A, nonce hex N and prefix P the result is "P#A:N"; with an empty prefix it is
   * just "A:N".
   */
  String buildQRText() {
    String all = this.myAddress + ":" + Hexer.getHex(this.nonce);
    if (this.prefixUrl.length() > 0) {
      all = this.prefixUrl + "#" + all;
    }
    return all;
  }

  /**
   * Returns null once a master exists. Otherwise the address is split into its first 32 characters
   * and the rest, followed by the nonce hex and the prefix; any exception is printed and whatever
   * is in ret at that moment is returned.
   */
  String[] getBTchars() {
    String[] ret = null;
    try {
      if (!cert.hasMaster()) {
        ret = new String[this.prefixUrl == null ? 3 : 4];
        ret[0] = myAddress.substring(0, 32);
        ret[1] = myAddress.substring(32);
        ret[2] = Hexer.getHex(this.nonce);
        if (this.prefixUrl != null) {
          ret[3] = this.prefixUrl;
        }
      }
    } catch (Throwable th) {
      th.printStackTrace();
    }
    return ret;
  }


  /**
   * A close is sent only while both directions are still open. Clearing ws first means the close
   * callback for this socket sees a different socket and does not start a second reconnect.
   */
  void dropWs() {
    if (ws != null && !ws.isInputClosed() && !ws.isOutputClosed()) {
      ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
    }
    ws = null;
    if (this.pinger != null) {
      // cancel(false) lets a ping that is already running finish.
      pinger.cancel(false);
    }
  }


  /**
   * Only the current socket triggers reconnect; sockets dropped by dropWs have already been
   * detached.
   */
  @Override
  public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
    Log.warn("Lost websocket try = " + this.fails);
    if (webSocket == this.ws) {
      reconnect();
    }
    return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
  }

  @Override
  public void onOpen(WebSocket webSocket) {
    Log.warn("RDVWebSocket OnOpen.");
    this.ws = webSocket;
    this.fails = 0;
    // The ping loss check counts from now until the first echo comes back.
    this.pingSeen = System.currentTimeMillis();
    this.pinger = this.ex_service.scheduleAtFixedRate(() -> {
      long now = System.currentTimeMillis();
      // Addressed to ourselves so the server echoes it; textMessageTask's own-address branch
      // updates pingSeen from the echoed time.
      JsonObject pjo = Json.createObjectBuilder().add("to", myAddress).add("from", myAddress).add("type", "ping").add("time", now).build();
      sendJson(pjo);
      // pingSeen moves only when our own echoed ping comes back. With the defaults the limit is
      // 2*10000+30000 = 50000 ms, so one lost echo is enough: at the next 30 s tick the gap is 60
      // s and the socket is dropped and opened again.
      if ((now - pingSeen) > ((reTryTime * 2) + pingInterval)) {
        Log.error("Lost websocket " + now + " vs " + pingSeen);
        dropWs();
        reconnect();
      }
    }, pingInterval, pingInterval, TimeUnit.MILLISECONDS);
    this.screen.showMessage("|pipe|");
    this.screen.setStatus("I", "1");
    try {
      boolean hasMaster = cert.hasMaster();
      // The QR is drawn on the executor so this callback returns at once; it shows while unowned
      // or in public mode.
      if (!hasMaster || JksCertMaker.allowsPublic()) {
        this.ex_service.execute(() -> {
          this.screen.clearScreen();
          String text = this.buildQRText();
          this.screen.drawQr(text);
          Log.debug("------> QR " + text);
         }
        );
      }
      if (hasMaster) {
        setOwned(true);
        Log.verb("have master " + cert.getMasterPrint());
        cert.listFriends();
      }
      // pairId comes from connectTo, so a pair set after this point is only used at the next open.
      if (pairId != null) {
        if (!hasMaster) {
          // While unowned, offer 1 s after opening and then every 40 s. hasMaster is captured at
          // open time, so the task stops once a master appears. When already owned, a single offer
          // is sent. The task of an earlier open is cancelled first.
          if (this.pairer != null) {
            this.pairer.cancel(false);
          }
          this.pairer = ex_service.scheduleAtFixedRate(() -> {
            try {
              // stop offering once a master has been acquired
              if (!hasMaster && cert.hasMaster()) {
                pairer.cancel(true);
              } else {
                outboundToPair();
              }
            } catch (Exception ex) {
              Log.warn("cant pair with " + pairId + " because " + ex.toString());
              if (Log.getLevel() >= 4) {
                ex.printStackTrace();
              }
            }
          }, 1000, 40000, TimeUnit.MILLISECONDS);

        } else {
          outboundToPair();
        }
      }
    } catch (Throwable th) {
      th.printStackTrace();
    }
    // The default onOpen requests the first frame; without it no onText would be delivered.
    WebSocket.Listener.super.onOpen(webSocket);
  }

  @Override
  public void onError(WebSocket websocket, Throwable cause) {
    Log.error("got error " + cause.toString());
    if (Log.getLevel() >= 4) {
      cause.printStackTrace();
    }
    this.screen.setStatus("I", "E");
    WebSocket.Listener.super.onError(websocket, cause);
  }

  @Override
  public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
    // Requesting the next frame before processing keeps frames flowing while the full message is
    // still being assembled.
    webSocket.request(1);
    Log.debug("got text " + (last ? "last" : "partial") + " on websocket :" + data.toString());
    this.stringList.add(data);
    if (last) {
      StringBuilder msg = new StringBuilder();
      for (CharSequence cs : stringList) {
        msg.append(cs);
      }
      String messageString = msg.toString();
      // Parsing runs on the executor, so messages are handled in arrival order and never alongside
      // a send or ping.
      this.ex_service.execute( ()->textMessageTask(messageString));
      this.stringList = new ArrayList<CharSequence>();
      // Completing the returned future tells the websocket the buffered CharSequences may be
      // reused; partial frames get the pending future, which keeps them alive until the last
      // fragment.
      accumulatedString.complete(null);
      CompletionStage<?> cf = accumulatedString;
      accumulatedString = new CompletableFuture<>();
      return cf;
    } else {
      Log.debug("partial websocket text message!" + data);
      return accumulatedString;
    }
  }

  /**
   * Builds an offer for pairId on a new IceConnectJSON with media id "data", stating how many days
   * our certificate has left.
   */
  protected void outboundToPair() throws Exception {
    Log.info("pairing with " + this.pairId + " hasMaster=" + this.cert.hasMaster());
    IceConnectJSON ic = mkIce(0);
    ic.setMid("data");
    // Defaults to 1 when the certificate info is missing or cannot be read.
    Long daysRemaining = 1L;
    try {
      JksCertMaker.CertProps cinfo = cert.getMyInfo();
      if (cinfo != null) {
        daysRemaining = cinfo.daysRemaining;
      }
    } catch (Exception x) {
      Log.error("Can't get my cert info " + x.toString());
    }
    JsonObject offer = ic.mkOffer(pairId, daysRemaining);
    String sess = offer.getString("session");
    // Register the session before sending, so the answer finds it through getICE. The previous
    // offer's session is dropped if it never got associated.
    IceConnectJSON last = (pairSession == null) ? null : this.sessions.get(pairSession);
    if (last != null && !last.isAssociated()) {
      this.sessions.remove(pairSession);
      last.stop();
    }
    pairSession = sess;
    this.sessions.put(sess, ic);
    this.sendJson(offer);
  }

  /**
   * Writes the inverse of value to a file named "owned" in the working directory through
   * LedEndPoint.writeValue.
   */
  protected void setOwned(boolean value) {
    File owned = new File("owned");
    LedEndPoint.writeValue(owned.getAbsolutePath(), !value);
  }

  @Override
  public void sendCandidate(JsonObject jc) {
    sendJson(jc);
  }

  public void sendJson(JsonObject jo) {
    StringWriter stWriter = new StringWriter();
    try (JsonWriter jsonWriter = Json.createWriter(stWriter)) {
      jsonWriter.writeObject(jo);
    }
    String jsonData = stWriter.toString();
    Log.debug("sending : " + jsonData);
    // The status letter is the first letter of the type, lower-cased: "offer" gives "o",
    // "candidate" gives "c", and a missing type gives "z"; ping traffic leaves the status alone.
    String tx  = ""+jo.getString("type","z").toLowerCase().charAt(0);
    if ( !(tx.equalsIgnoreCase("p"))){
      this.screen.setStatus("S", tx);
    }
    // Sends are issued from the executor thread in submission order, each waiting for the one
    // before to finish, since the websocket takes only one outstanding send at a time.
    this.ex_service.execute(() -> {
        ws.sendText(jsonData, true).join();
      });
  }

  public abstract IceConnectJSON mkIce(int baseport) throws Exception;

  public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
    this.funMapper = mapFun;
  }

  /**
   * The owned flag from the association listener is routed back to setOwned. funMapper is read
   * when the listener is made, so setFunMapper must run before sessions start for it to take
   * effect.
   */
  public AssociationListener mkAssociationListener(IceConnectJSON ic) {
    ApplicationEndpointMaker al =  new ScreenAssociationListener(this.screen, ic) {
      @Override
      protected void setOwnedFlag(boolean owned) {
        RDVSocket.this.setOwned(owned);
      }
    };
    al.setFunMapper(this.funMapper);
    return al;
  }

  /**
   * Runs on the executor; any exception below is caught at the end and logged together with the
   * raw message.
   */
  void textMessageTask(String msg) {
    Log.debug("inbound websocket message: " + msg);

    StringReader s = new StringReader(msg);
    JsonReader reader = Json.createReader(s);
    JsonObject message = (JsonObject) reader.read();
    String from = message.getString("from", "unknown");
    // colon separate the hex print so it can be matched against friend prints
    StringBuffer fc = new StringBuffer();
    // A colon goes before each even index except the first and the last character: "ABCDEF"
    // becomes "AB:CD:EF", while "ABC" stays "ABC" because index 2 is the last one.
    for (int j = 0; j < from.length(); j++) {
      if ((j % 2) == 0 && (j > 0) && j < (from.length() - 1)) {
        fc.append(":");
      }
      fc.append(from.charAt(j));
    }
    String far = fc.toString();
    String type = message.getString("type", "unknown");
    try {

      // Messages from our own address are only ever treated as ping echoes.
      if (!from.equalsIgnoreCase(myAddress)) {
        boolean isFromPair = false;
        // Only the part of pairId before the first colon is compared. An offer from the pair is
        // not counted as from the pair, so it needs a friend print or a correct nonsense.
        if (pairId != null) {
          String pair = this.pairId;
          if (this.pairId.contains(":")) {
            String[] bits = this.pairId.split(":");
            pair = bits[0];
          }
          isFromPair = (pair.equals(from) && !type.equals("offer"));
          Log.debug("isFromPair = " + isFromPair + " type=" + type + " from=" + from + " pair=" + pair);
        }
        boolean from_friend = isFromPair || cert.isAFriendPrint(far);
        if (!from_friend) {
          // A stranger is accepted only while unowned or in public mode, and only with a nonsense
          // hash that matches our nonce.
          if (!cert.hasMaster() || JksCertMaker.allowsPublic()) {
            Log.verb("Just hatched or in 'public' mode");
            if (!message.containsKey("nonsense")) {
              Log.debug("Expected a nonsense field from a new master or public");
              Log.verb("message " + msg);
              throw new IllegalArgumentException("Expected a nonsense field from a new master/public");
            }
            if (!checkNonsense(message)) {
              Log.debug("Nonsense is wrong");
              throw new IllegalArgumentException("Nonsense is wrong and needs to be correct");
            }
            from_friend = true;
          } else {
            Log.debug("Ignore this - not from a friend and we have a master.");
            throw new IllegalArgumentException("not from a friend and we have a master.");
          }
        }
        if (from_friend) {
          // Messages without a session field are dropped without a log line.
          if (message.containsKey("session")) {
            // Throws for a non-offer on an unknown session or for a second offer on a known one;
            // the outer catch logs it.
            IceConnectJSON ic = getICE(message, type);
            Log.info("got type " + type + " for " + ((ic == null) ? "new session" : ic._session));
            // Only offers and answers carry sdp, so only they set callbacks, fill in the remote
            // description and start ICE.
            if (ic != null && message.containsKey("sdp")) {
              ic.onPropertyChange = (evt) -> {
                // The connection status letter is the first character of the new property value.
                char status = evt.getNewValue().toString().charAt(0);
                this.screen.setStatus("C", "" + status);
              };
              Runnable clean = () -> {
                Log.debug("Releasing port :");
                this.screen.setStatus("I", "1");
                this.screen.setStatus("S", "");
              };
              ic.setCleanupCB(clean);
              if (type.equalsIgnoreCase("offer")) {
              this.screen.setStatus("S", "O");
                ic.setOffer(message);
                JksCertMaker.CertProps cinfo = null;
                try {
                  cinfo = cert.getFriendInfo(from);
                } catch (Throwable t) {
                  Log.error("from cert info failed " + t);
                }

                // cinfo stays null when the friend lookup fails and is passed to mkAnswer as is.
                JsonObject answer = ic.mkAnswer(cinfo);
                sendJson(answer);

              }
              if (type.equalsIgnoreCase("answer")) {
                ic.setAnswer(message);
              this.screen.setStatus("S", "A");
              }
              Log.info("scheduling  ice start");

              // Queued behind this task, so the answer above is queued for sending before ICE
              // starts.
              this.ex_service.execute(()->{
                Log.info("starting ice");
                AssociationListener al = mkAssociationListener(ic);
                ic.setAssociationListener(al);
                ic.startIce(this);
              });
            }
            if (ic != null) {
              // Candidates go to an existing session; the sdp branch above does not apply to them.
              if (type.equalsIgnoreCase("candidate")) {
                try {
                  ic.addRemoteCandidate(message);
                this.screen.setStatus("S", "C");
                } catch (Exception ex) {
                  Log.error("problem with candidate " + ex.toString());
                  ex.printStackTrace();
                }

              }
            } else {
              Log.verb("dropping message on floor .");
            }
          }
        } else {
          Log.verb("ignoring Ddos message");
        }
      } else {
        if (type.equalsIgnoreCase("ping")) {
          // A self message without a numeric "time" throws here and is logged by the outer catch.
          this.pingSeen = message.getJsonNumber("time").longValue();
          Log.debug("saw ping " + this.pingSeen);
        }
      }
    } catch (Exception ex) {
      Log.error("problem handling message from rendezvous server " + ex.toString() + "\n message was \n" + msg);
      ex.printStackTrace();
    }
  }

  /**
   * Hex SHA-256 of "to:nonceHex:from", 32 bytes giving 64 hex characters; getBytes uses the
   * platform default charset, so both ends must agree on it for non-ASCII input.
   */
  public static String mkNonsense(String to, String from, String nonceS) {
    String sense = to + ":" + nonceS + ":" + from;
    Log.debug("My sense " + sense);
    byte[] enc = sense.getBytes();
    SHA256Digest d = new SHA256Digest();
    d.update(enc, 0, enc.length);
    byte[] result = new byte[d.getDigestSize()];
    d.doFinal(result, 0);
    return Hexer.getHex(result);
  }

  /**
   * Recomputes the hash with the message's own to and from and our nonce. A missing to, from or
   * nonsense field makes getString throw, which textMessageTask logs. The status shows M on a
   * match and X otherwise.
   */
  private boolean checkNonsense(JsonObject message) {
    // check message.nonsense was computed correctly
    // from my nonce.
    String to = message.getString("to");
    String from = message.getString("from");
    String nonsense = message.getString("nonsense");
    String nonceS = Hexer.getHex(nonce);
    String myNonsense = mkNonsense(to, from, nonceS);
    Log.debug("Your Nonsense " + nonsense);
    Log.debug("My   Nonsense " + myNonsense);
    boolean ret = myNonsense.equals(nonsense);
    if (ret) {
    this.screen.setStatus("S", "M");
    } else {
    this.screen.setStatus("S", "X");
    }
    return ret;

  }

  /**
   * Upper-cases and stores the id only; offers are sent from onOpen.
   */
  void connectTo(String fid) throws Exception {
    this.pairId = fid.toUpperCase();
  }

  /**
   * Waits fails times reTryTime on a fresh thread, so the third failure in a row waits 30000 ms
   * with the default.
   */
  private void reconnect() {
    this.fails++;
    this.screen.setStatus("I", "-" + this.fails);
    long retry = (fails * reTryTime);
    new Thread(() -> {
      try {
        Log.debug("Will reconnect in " + (retry / 1000) + " sec");
        Thread.sleep(retry);
        makeWs();
      } catch (Exception ex) {
        Log.warn("retry failed");
      }
    }
    ).start();
  }

  /**
   * Called from makeWs's completion handler with a null socket. It uses the same linear backoff as
   * reconnect, on a named thread.
   */
  public void onConnectError(WebSocket websocket, Throwable cause) {
    this.fails++;
    Log.warn("Connect error try = " + this.fails);
    if (Log.getLevel() >= 4) {
      cause.printStackTrace();
    }
    long retry = fails * reTryTime;
    new Thread(() -> {
      Log.warn("re-Connect re-try in = " + retry);
      try {
        Thread.sleep(retry);
        makeWs();
      } catch (Exception ex) {
        Log.warn("failed to reconnect" + ex);
        if (Log.getLevel() >= 4) {
          ex.printStackTrace();
        }
      }
    }, "ReOpenWebSocket").start();
  }
  /**
   * Sessions by id, filled by outboundToPair and getICE and emptied by their cleanup tasks.
   */
  private ConcurrentHashMap<String, IceConnectJSON> sessions = new ConcurrentHashMap<>();

  /**
   * A new session is created only for an offer with sdp; a non-offer for an unknown id and a
   * repeated offer for a known id are both rejected by throwing.
   */
  private IceConnectJSON getICE(JsonObject message, String type) throws Exception {
    IceConnectJSON ret = null;
    String sess = message.getString("session");
    IceConnectJSON ic = sessions.get(sess);
    if (ic == null) {
      if ("offer".equalsIgnoreCase(type) && message.containsKey("sdp")) {
        ic = mkIce(0);
        this.sessions.put(sess, ic);
        // periodically drop the session if it never got associated; each task cancels only itself
        ScheduledFuture<?>[] own = new ScheduledFuture<?>[1];
        // The first check runs 30 s after the offer; a session still not associated then is
        // removed and stopped, and the next run finds it gone and cancels itself.
        own[0] = this.udppoller = this.ex_service.scheduleAtFixedRate(() -> {
          IceConnectJSON mice = this.sessions.get(sess);
          if (mice != null) {
            if (!mice.isAssociated()) {
              this.sessions.remove(sess);
              mice.stop();
            }
          } else {
            own[0].cancel(false);
          }
        }, this.pingInterval, this.pingInterval, TimeUnit.MILLISECONDS);
        ret = ic;
      } else {
        throw new IllegalStateException("No matching session and this isn't an offer.");
      }
    } else {
      if ("offer".equalsIgnoreCase(type)) {
        throw new IllegalStateException("Second offer to an existing session isn't acceptable");
      }
      ret = ic;
    }
    return ret;
  }
  
  /**
   * Requests a collection every 100 × 30000 = 3000000 ms, that is every 50 minutes.
   */
  private void doGcs(){
    this.ex_service.scheduleAtFixedRate( ()->{Log.info("Requesting a gc"); System.gc();}, (100*pingInterval), (100*pingInterval), TimeUnit.MILLISECONDS);
  }
  /**
   * makeWs() only starts an async connect, so the loop ends once onOpen has set a live ws. Each
   * pass sleeps (10 + fails) × reTryTime, which is 100000 ms with no failures; an exception such
   * as a checkTime failure adds one to fails and lengthens the wait.
   */
  void makeWs(String destUri) throws Exception {
    this.uri = new URI(destUri);
    Thread opener = new Thread(() -> {
      while (this.ws == null || this.ws.isInputClosed()) {
      long retry = (10 + this.fails) * reTryTime;

      try {
        makeWs();
      } catch (Exception ex) {
        this.fails++;
        Log.warn("failed to reconnect" + ex);
        if (Log.getLevel() >= 4) {
          ex.printStackTrace();
        }
        Log.warn("Connect re-try in = " + retry);
      }
      try {
        Thread.sleep(retry);
      } catch (Exception e) {
      }
    }
    }, "OpenWebSocket-" + this.fails);

    opener.start();
  }

  /**
   * Throws when our own certificate or the friend entry "master" has no start time or starts in
   * the future, which stops makeWs before connecting; a missing certificate passes.
   */
  void checkTime() throws CertificateException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException {
    JksCertMaker.CertProps certinfo = this.cert.getMyInfo();
    long now = System.currentTimeMillis();
    if (certinfo != null) {
      Log.info("My Certificate " + certinfo.notBefore + " " + now + " " + certinfo.notAfter);
      if ((certinfo.notBefore == null) || (now < certinfo.notBefore)) {
        Log.error("Certificate problem - clock wrong hopefully?");
        throw new CertificateException("My certificate not valid yet?");
      }
      Log.info("My Certificate ok ");
    } else {
      Log.info("My Certificate missing ");
    }
    certinfo = this.cert.getFriendInfo("master");
    if (certinfo != null) {
      Log.info("main Certificate" + certinfo.notBefore + " " + now + " " + certinfo.notAfter);
      if ((certinfo.notBefore == null) || (now < certinfo.notBefore)) {
        Log.error("Certificate problem - clock wrong hopefully?");
        throw new CertificateException("main certificate not valid yet?");
      }
      Log.info("main Certificate ok ");
    } else {
      Log.info("no main Certificate yet ");
    }

  }
  /**
   * Built once from a new HttpClient and reused for every connect.
   */
  private WebSocket.Builder wsbuilder;

  /**
   * The clock check comes first, then any old socket is dropped before the new connect. The
   * connect times out after reTryTime; on failure onConnectError schedules a retry, and success is
   * reported through onOpen.
   */
  void makeWs() throws URISyntaxException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException {
    checkTime();
    if (this.wsbuilder == null) {
      this.wsbuilder = HttpClient.newHttpClient().newWebSocketBuilder();
    }
    if (this.ws != null) {
      dropWs();
    }
    Log.debug("ws URI is : " +uri.toASCIIString());
    wsbuilder.connectTimeout(Duration.ofMillis(reTryTime))
      .buildAsync(uri, this)
      .whenCompleteAsync((result, ex) -> {
        if (ex != null) {
          Log.error("open failed on " + uri.toASCIIString() + " because "+ex.getMessage());
          this.onConnectError(result, ex);
        } else {
          Log.debug("connected on " + uri.toASCIIString());
        }
      });
    Log.debug ("Started Connect to : "+uri.toASCIIString());
  }

}
