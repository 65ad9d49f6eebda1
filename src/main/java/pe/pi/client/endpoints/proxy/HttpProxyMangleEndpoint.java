package pe.pi.client.endpoints.proxy;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObjectBuilder;

import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.util.BodyRewriter;

/**
 * An HttpProxyEndpoint that rewrites the bodies of the URLs its rewriters match; a rewritten reply
 * also carries "script", the browser-side script the rewrite needs. It uses the shared cookie
 * store only when told to inherit the session.
 */
public class HttpProxyMangleEndpoint extends HttpProxyEndpoint {

    private final List<BodyRewriter> rewriters = new ArrayList<>();
    private boolean inheritSession;

    public HttpProxyMangleEndpoint(SCTPStream s, String base, SmallScreen ss) {
        super(s, base, ss);
    }

    public static CookieManager makeCookieStore() {
        return new CookieManager();
    }

    public void setInheritSession(boolean inherit) {
        inheritSession = inherit;
    }

    public void addRewriter(BodyRewriter r) {
        rewriters.add(r);
    }

    @Override
    protected CookieHandler getCookieStore() {
        // Without inheritSession, the endpoint's own store is used even when a shared one has been
        // set.
        return inheritSession ? super.getCookieStore() : cookies;
    }

    @Override
    protected byte[] mangle(String url, byte[] body, JsonObjectBuilder rep) {
        // Every matching rewriter runs, in the order added, on the output of the one before; the
        // body is read and written as UTF-8. When several match, the last script added replaces
        // the earlier ones.
        for (BodyRewriter r : rewriters) {
            if (r.matches(url)) {
                body = r.apply(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                rep.add("script", r.getScript());
            }
        }
        return body;
    }
}
