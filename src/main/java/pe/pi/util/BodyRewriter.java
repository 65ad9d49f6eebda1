package pe.pi.util;

/**
 * Replaces every literal occurrence of find with replace in the body of the resource at url (the
 * query string is ignored when matching). script names the browser-side script the replacement
 * needs; the proxy hands it back with the rewritten reply.
 */
public class BodyRewriter {

    private final String url;
    private final String find;
    private final String replace;
    private final String script;

    public BodyRewriter(String url, String find, String replace, String script) {
        this.url = url;
        this.find = find;
        this.replace = replace;
        this.script = script;
    }

    public boolean matches(String u) {
        int q = u.indexOf('?');
        return url.equals((q < 0) ? u : u.substring(0, q));
    }

    public String apply(String body) {
        return body.replace(find, replace);
    }

    public String getScript() {
        return script;
    }
}
