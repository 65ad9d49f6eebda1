package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Relays HTTP requests to the server at base. Each message is a request
 * {"method":"GET","path":"/x?q","headers":{name:value},"body":"<base64>","id":any} (only path is
 * needed) and gets the reply {"status":200,"headers":{name:value},"body":"<base64>","id":<echo>},
 * or {"status":502,"error":msg,"body":""} when the server cannot be reached. Redirects are passed
 * back, not followed. The endpoint keeps the cookies, in its own store or in a shared one.
 */
public class HttpProxyEndpoint extends JsonEndpoint {

    // Set by the client itself, or (Accept-Encoding) left out so bodies come back uncompressed.
    private static final Set<String> DROPPED = Set.of("host", "connection", "content-length", "expect", "upgrade", "accept-encoding");

    private final String base;
    private final HttpClient client;
    protected final CookieManager cookies = new CookieManager();
    private Object sharedCookies;

    public HttpProxyEndpoint(SCTPStream s, String base, SmallScreen ss) {
        super(s);
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // Requests use HTTP/1.1 only and redirects are handed back to the far side. Connects wait
        // 5 s and each request 10 s.
        client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(5)).build();
    }

    public void setSharedCookieStore(Object store) {
        sharedCookies = store;
    }

    protected CookieHandler getCookieStore() {
        // The shared store must be a CookieHandler; anything else fails with ClassCastException on
        // every request.
        return (sharedCookies == null) ? cookies : (CookieHandler) sharedCookies;
    }

    String mkUrl(String path) {
        // A path without a leading slash gets one, so "x" becomes base + "/x".
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Stores cookie for this server, then POSTs body to path without using the stream; returns the
     * reply a channel request would get, or null when the server cannot be reached.
     */
    public JsonObject prePost(String path, String body, String contentType, String cookie) {
        try {
            // The cookie is stored as if the server root had set it, so later requests through
            // fetch can carry it.
            getCookieStore().put(URI.create(mkUrl("/")), Map.of("Set-Cookie", List.of(cookie)));
            HttpRequest.Builder rb = HttpRequest.newBuilder().header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(body));
            return fetch(mkUrl(path), rb, Json.createObjectBuilder());
        } catch (Exception x) {
            Log.error("prePost " + path + " failed: " + x.toString());
            return null;
        }
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        JsonObjectBuilder rep = Json.createObjectBuilder();
        // The id is echoed whatever its JSON type. It is added first, so the 502 reply carries it
        // too.
        if (jo.containsKey("id")) {
            rep.add("id", jo.get("id"));
        }
        try {
            HttpRequest.Builder rb = HttpRequest.newBuilder();
            JsonObject hs = jo.getJsonObject("headers");
            if (hs != null) {
                for (String h : hs.keySet()) {
                    // Header names are matched without regard to case. A non-string header value
                    // throws and gives a 502.
                    if (!DROPPED.contains(h.toLowerCase())) {
                        rb.header(h, hs.getString(h));
                    }
                }
            }
            // A missing body decodes to zero bytes and is sent as no body; invalid base64 gives a
            // 502.
            byte[] body = Base64.getDecoder().decode(jo.getString("body", ""));
            // The method name is passed on as given, and defaults to GET.
            rb.method(jo.getString("method", "GET"), (body.length == 0) ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(body));
            return fetch(mkUrl(jo.getString("path", "/")), rb, rep);
        } catch (Exception x) {
            Log.error("proxy request to " + base + " failed: " + x.toString());
            return rep.add("status", 502).add("error", x.toString()).add("body", "").build();
        }
    }

    private JsonObject fetch(String url, HttpRequest.Builder rb, JsonObjectBuilder rep) throws Exception {
        URI uri = URI.create(url);
        CookieHandler store = getCookieStore();
        // Stored cookies become request headers. Empty lists are skipped so no blank header is
        // sent.
        for (Map.Entry<String, List<String>> c : store.get(uri, Map.of()).entrySet()) {
            if (!c.getValue().isEmpty()) {
                rb.header(c.getKey(), String.join("; ", c.getValue()));
            }
        }
        HttpResponse<byte[]> res = client.send(rb.uri(uri).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // All response headers are handed to the store, which keeps the cookies they set for the
        // next request.
        store.put(uri, res.headers().map());
        JsonObjectBuilder hs = Json.createObjectBuilder();
        // Content-Length is left out: the body may be rewritten, and its length is the body's own.
        res.headers().map().forEach((k, v) -> {
            if (!k.equalsIgnoreCase("content-length")) {
                hs.add(k, String.join(", ", v));
            }
        });
        // mangle may add fields to rep, so it runs before status, headers and body are added.
        byte[] body = mangle(url, res.body(), rep);
        return rep.add("status", res.statusCode()).add("headers", hs).add("body", Base64.getEncoder().encodeToString(body)).build();
    }

    /**
     * Gives the body to send back for url; here it is unchanged.
     */
    protected byte[] mangle(String url, byte[] body, JsonObjectBuilder rep) {
        return body;
    }
}
