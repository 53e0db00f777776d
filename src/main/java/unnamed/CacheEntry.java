package unnamed;

import java.util.Vector;


/**
 * One page load of a session: where it came from, its parsed record and the state of the load.
 * sessionKey names the Browser that asked for it; tabId is the load id handed back to it (a fresh
 * id unless the caller gives one). complete means all data arrived; the loading flag
 * (setLoading) means the load is over and the entry is to be finalised and released.
 */
public final class CacheEntry {
    public String sessionKey;
    public String tabId = GeomUtil.newId();
    public String pageUrl;
    public String baseUrl;
    public String charset;
    public String title;
    public String redirectUrl;
    public DataRecord record;
    public HttpStream stream;
    public byte fontSize = HttpRequest.PRIORITY_NORMAL;

    public boolean local;
    public boolean background;
    public boolean buffered;
    public boolean deferred;
    public boolean stopped;
    public boolean complete;
    public boolean cancelled;
    public boolean dirty;
    public boolean needsReferer;
    /** The page is entered by going back in history: onenterbackward runs, not onenterforward. */
    public boolean back;

    /** Images stored for this page so far. */
    public int count;
    /** The card timer, in tenths of a second. */
    public int delay;
    /** WML tasks (PendingAction) found in the page, run once it is loaded. */
    public Vector pendingActions = new Vector();

    /** Scratch of the home-page row layout: the element looked at, the row anchor, and whether
     * the next element joins the anchor's row. */
    public Element current;
    public Element anchor;
    public boolean pending;

    private boolean loading;

    /**
     * The key a page is stored under: the session, the URL and, for a form post, the body.
     */
    public static String buildKey(String sessionKey, String url, byte[] body) {
        StringBuffer sb = new StringBuffer();
        sb.append(sessionKey).append('|').append(url);
        if (body != null && body.length > 0) {
            // FNV-1a of the body with its length stands for the body.
            int hash = 0x811c9dc5;
            for (int i = 0; i < body.length; i++) {
                hash ^= body[i] & 0xff;
                hash *= 16777619;
            }
            sb.append('|').append(body.length).append(':').append(Integer.toHexString(hash));
        }
        return sb.toString();
    }

    public final void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * The entry keeps no list of its requests: nothing reads one.
     */
    public final void addRequest(HttpRequest request) {
    }

    /**
     * The key images of this page are stored under.
     */
    public final String getPageKey() {
        return buildKey(sessionKey, pageUrl, null);
    }

    /**
     * The parsed page as the Browser takes it.
     */
    public final Response getContent() {
        Response response = new Response();
        response.page = record;
        response.finalUrl = baseUrl;
        response.requestUrl = pageUrl;
        response.baseUrl = baseUrl;
        response.charset = charset;
        response.fontSize = fontSize;
        response.complete = complete || loading;
        // the page bytes, which a relayout (Browser.reloadCurrentBytes) parses again
        response.info = new Attachment();
        response.info.data = record == null ? null : record.data;
        return response;
    }

    /**
     * Called once all data of the page arrived.
     */
    public final void finish() {
    }
}
