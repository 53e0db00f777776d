package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Program-wide state: fonts, screen size, the HOT keywords, the client identity and the data the
 * update server sends (session, server urls, content, site list, file list, splash). Its one
 * instance holds the loading state shared by the dispatcher and the page loader: the stores, the
 * services, the cache entries of the loads in progress and the requests behind them.
 */
public final class AppState {

    /** Font sizes are 0 small, 1 medium, 2 large. */
    public static byte fontSize = 1;
    public static byte defaultFontSize = 1;
    /** Font size of the first browser's pages (session "1"). */
    public static byte firstPageFontSize = 1;
    /** False once the display can no longer be drawn (out of memory). */
    public static boolean enabled = true;

    /** HOT keyword block: [1] header link, then word/href pairs. */
    public static Vector hotKeywords;
    /** Number of HOT items inserted into the current page's focus list. */
    public static int hotItemCount;
    /** Version stamp of the HOT keywords, stored with the page. */
    public static int hotVersion;

    /** Mode sent with update requests, and the mode the stored content belongs to. */
    public static byte defaultMode;
    public static byte savedMode;
    /** Key of the home-page content held. */
    public static String contentKey;
    /** Pages the server holds for this client (byte[] each). */
    public static Vector pendingPages;
    /** Update exchange status: 0 failed, 1 in flight, 2 answered. */
    public static int liteStatus;
    /** The update server's file list. */
    public static Vector updateFileNames;
    public static Vector updateFileUrls;
    public static Vector updateFileInfo;
    /** Local clock minus server clock, in milliseconds. */
    public static long serverTimeOffset;
    /** The three session tokens from the login reply. */
    public static byte[][] sessionTokens = new byte[3][];
    /** Position in the home-page item list. */
    public static int itemCount;
    public static int itemOffset;
    public static int listType;

    /** Client identity sent to the servers. */
    public static int channel;
    public static int productId;
    public static int buildNumber;
    public static int platformId;
    /** Login proof and keys of the update exchange (Encryptor keys, shared with the server). */
    public static byte[] clientSecret = "browser-client".getBytes();
    public static byte[] secretKey = "lite-secret-key!".getBytes();
    public static byte[] requestKey = "lite-request-key".getBytes();
    /** Page data sent with a login request. */
    public static Vector defaultPageData;

    /** URL rewrite list: pattern, replacement, pattern, replacement... */
    public static Vector siteList;
    public static int siteListVersion;
    public static int siteListFormat;
    /** The link list from the update server: titles and urls paired by index. */
    public static String[] linkTitles;
    public static String[] linkUrls;

    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    /** Font per size; Object[] so that the update server stand-in can use this class without lcdui. */
    private static final Object[] fonts = new Object[3];
    private static int screenHeight;
    private static String sessionId;
    /** slot ("9" update server, "10" its secondary) -> url */
    private static final Hashtable serverUrls = new Hashtable();
    private static UpdateResponse splashInfo;

    private static final int KEY_DEVICE_ID = 524300;
    private static final int KEY_SPLASH = 524302;
    private static final int KEY_HOT_VERSION = 524295;
    private static final int KEY_CONTENT_KEY = 524311;
    private static final int KEY_CONTENT = 524312;
    /** In the link store: the links version; plus the slot number, that slot's links. */
    private static final int KEY_LINKS = 65570;

    private AppState() {
    }

    /** The plain system font of a size (0 small, 1 medium, 2 large; others medium). */
    public static Font getFont(int size) {
        if (size < 0 || size > 2) {
            size = 1;
        }
        synchronized (fonts) {
            if (fonts[size] == null) {
                fonts[size] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[size]);
            }
            return (Font) fonts[size];
        }
    }

    public static int getFontHeight(int size) {
        return getFont(size).getHeight();
    }

    public static void setScreenSize(short width, short height) {
        GlobalGeom.screenWidth = width;
        GlobalGeom.contentWidth = width;
        screenHeight = height;
    }

    /** Screen size as "width*height". */
    public static String getScreenInfo() {
        return GlobalGeom.screenWidth + "*" + screenHeight;
    }

    /** Whether host is the broker's host, whose action urls (KmttWap_Act) are obeyed. */
    public static boolean isOwnHost(String host) {
        return host != null && host.length() > 0
                && host.equalsIgnoreCase(WebResources.getHost(GlobalConfig.serverAddress));
    }

    /** Whether host is one of the program's own pages (no host, or a local pseudo-host). */
    public static boolean isInternalHost(String host) {
        return host == null || host.length() == 0 || GlobalGeom.isLocal(host);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Whether the device has the file API (JSR-75). */
    public static boolean hasFileAccess() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static String getUserAgent() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }

    public static String getChannelId() {
        return String.valueOf(channel);
    }

    /** Device id sent to the servers: made at random on first use and kept. */
    public static synchronized String getDeviceId() {
        Preferences prefs = Preferences.getInstance();
        byte[] id = prefs.getBytes(KEY_DEVICE_ID);
        if (id == null) {
            id = ByteUtils.toUtf8Bytes(Long.toString(new java.util.Random().nextLong() & Long.MAX_VALUE, 36));
            prefs.putBytes(KEY_DEVICE_ID, id);
        }
        return ByteUtils.bytesToString(id, 0, id.length);
    }

    /** Client version sent to the servers. */
    public static String getClientVersion() {
        return "1.0." + buildNumber;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    /** The session id from the login reply, "" before login. */
    public static String getSessionToken() {
        return sessionId == null ? "" : sessionId;
    }

    /**
     * The account info of the login reply: the msids to poll for new messages, comma-separated,
     * then ";" and the polling interval in minutes. Polling starts on them.
     */
    public static void setAccountInfo(String info) {
        String[] parts = ByteUtils.split(info, ";");
        String[] ids = ByteUtils.split(parts[0], ",");
        Vector msids = new Vector();
        for (int i = 0; i < ids.length; i++) {
            msids.addElement(Integer.valueOf(ids[i]));
        }
        RequestDispatcher.getInstance().restore(msids, Integer.parseInt(parts[1]));
    }

    public static void setServerUrl(String slot, String url) {
        if (url == null) {
            serverUrls.remove(slot);
        } else {
            serverUrls.put(slot, url);
        }
    }

    /** The url held in a server slot, "" when none. */
    public static String getServerUrl(String slot) {
        String url = (String) serverUrls.get(slot);
        return url == null ? "" : url;
    }

    /** Further attempts allowed for a failed request of a retry kind; none for any kind. */
    public static int getRetryLimit(String kind, String url) {
        return 0;
    }

    /** Response code set on a request before a retry of the given kind (-1 = no answer). */
    public static int getCodeFor(String kind) {
        return -1;
    }

    /** The help page, served beside the update server (slot "9"). */
    public static String getHelpUrl() {
        return getServerUrl("9") + "/help";
    }

    /** Name of a pending page: its bytes up to the first line break, as UTF-8. */
    public static String getPageName(byte[] page) {
        int end = 0;
        while (end < page.length && page[end] != '\n') {
            end++;
        }
        return ByteUtils.bytesToString(page, 0, end);
    }

    /** Keeps the home-page content and its key for the next start. */
    public static void saveContent(byte mode, byte[] data, String key) {
        savedMode = mode;
        contentKey = key;
        Preferences prefs = Preferences.getInstance();
        if (prefs.putBytes(KEY_CONTENT, data)) {
            prefs.putBytes(KEY_CONTENT_KEY, ByteUtils.toUtf8Bytes(key));
        }
    }

    /** The home-page content kept by saveContent, or null. */
    public static byte[] getContent() {
        return Preferences.getInstance().getBytes(KEY_CONTENT);
    }

    /** Reloads contentKey from storage (null when none is kept). */
    public static void restoreContentKey() {
        byte[] key = Preferences.getInstance().getBytes(KEY_CONTENT_KEY);
        contentKey = key == null ? null : ByteUtils.bytesToString(key, 0, key.length);
    }

    /** Keeps the link list under slot ("11" or "12"). */
    public static void saveLinks(String slot, String[] titles, String[] urls) {
        Vector pairs = new Vector();
        for (int i = 0; i < urls.length; i++) {
            pairs.addElement(titles[i]);
            pairs.addElement(urls[i]);
        }
        Preferences.getLinkStore().putVector(linkKey(slot), pairs);
    }

    private static int linkKey(String slot) {
        return KEY_LINKS + Integer.parseInt(slot);
    }

    /** Loads linkTitles and linkUrls from the slot of this edition. */
    public static void reloadLinks() {
        Vector pairs = Preferences.getLinkStore().getVector(linkKey(AppConfig.edition == 11 ? "12" : "11"), 1);
        if (pairs == null) {
            linkTitles = linkUrls = null;
            return;
        }
        linkTitles = new String[pairs.size() / 2];
        linkUrls = new String[linkTitles.length];
        for (int i = 0; i < linkTitles.length; i++) {
            linkTitles[i] = (String) pairs.elementAt(i << 1);
            linkUrls[i] = (String) pairs.elementAt((i << 1) + 1);
        }
    }

    public static void setLinksVersion(int version) {
        Preferences.getLinkStore().putInt(KEY_LINKS, version);
    }

    /** The quick links kept from the update server (title, url, title, url, ...), or null. */
    public static Vector getQuickLinks() {
        byte[] data = Preferences.getLinkStore().getBytes(AppConfig.edition == 11 ? 65567 : 65566);
        try {
            return data == null ? null : new DataStream(data, 0).readVector(0);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Takes the hot words as the HOT keyword block: [0] the title, [1] the header link, then
     * word/href pairs.
     */
    public static void applyHotWords(Vector words) {
        hotKeywords = words;
        hotVersion = Preferences.getInstance().getInt(KEY_HOT_VERSION);
    }

    /** Shows a notice from the update server as an information message. */
    public static void showNotice(int type, String content) {
        UpdateManager manager = UpdateManager.getInstance();
        if (manager != null) {
            manager.showNotice(content);
        }
    }

    /** Starts the home-page item list from its first item again. */
    public static void resetPageCache() {
        itemCount = 0;
        itemOffset = 0;
    }

    /** Keeps the splash in memory, and in the record store when persist is set. */
    public static void saveSplash(UpdateResponse splash, boolean persist) {
        splashInfo = splash;
        byte[] data = null;
        if (persist) {
            try {
                UpdateResponse kept = new UpdateResponse();
                kept.splashData = splash.splashData;
                kept.splashId = splash.splashId;
                kept.splashVersion = splash.splashVersion;
                DataStream out = new DataStream();
                kept.writeTo(out);
                data = out.toByteArray();
            } catch (java.io.IOException e) {
                // kept in memory only
            }
        }
        Preferences.getInstance().putBytes(KEY_SPLASH, data);
    }

    /** The splash kept by saveSplash, or null. */
    public static UpdateResponse getSplashInfo() {
        if (splashInfo == null) {
            byte[] data = Preferences.getInstance().getBytes(KEY_SPLASH);
            if (data != null) {
                try {
                    UpdateResponse splash = new UpdateResponse();
                    splash.readFrom(new DataStream(data, 0));
                    splashInfo = splash;
                } catch (java.io.IOException e) {
                    // none kept
                }
            }
        }
        return splashInfo;
    }

    public static int getItemsPerPage() {
        return 10;
    }

    public static int getModeInfo(byte mode) {
        return mode;
    }

    /** Version of the installed skin, -1 when none. */
    public static int getSkinVersion() {
        return -1;
    }

    /** Version of a file of the update file list (its updateFileInfo entry), "" when unknown. */
    public static String getFileVersion(String name) {
        if (updateFileNames == null) {
            byte[] data = Preferences.getFileStore().getBytes(AppConfig.edition == 11 ? 65569 : 65568);
            if (data != null) {
                try {
                    DataStream in = new DataStream(data, 0);
                    updateFileNames = in.readVector(0);
                    updateFileUrls = in.readVector(1);
                    updateFileInfo = in.readVector(2);
                } catch (java.io.IOException e) {
                    updateFileNames = null;
                }
            }
        }
        int index = updateFileNames == null ? -1 : updateFileNames.indexOf(name);
        if (index < 0 || updateFileInfo == null || index >= updateFileInfo.size()) {
            return "";
        }
        return String.valueOf(updateFileInfo.elementAt(index));
    }

    /** The url with the first matching site-list pattern (a url prefix) replaced. */
    public static String rewriteUrl(String url) {
        Vector list = siteList;
        if (url != null && list != null) {
            for (int i = 0; i + 1 < list.size(); i += 2) {
                String pattern = (String) list.elementAt(i);
                if (pattern.length() > 0 && url.startsWith(pattern)) {
                    return list.elementAt(i + 1) + url.substring(pattern.length());
                }
            }
        }
        return url;
    }

    /**
     * Reads back what the update exchange stored: the session id, content key, links, hot words
     * and site list.
     */
    public static void load() {
        Preferences prefs = Preferences.getInstance();
        char[] id = prefs.getChars(65540);
        if (id != null) {
            setSessionId(new String(id));
        }
        restoreContentKey();
        reloadLinks();
        Vector words = prefs.getVector(524296, 0);
        if (words != null) {
            applyHotWords(words);
        }
        int key = AppConfig.edition == 11 ? 524347 : 524344;
        byte[] sites = prefs.getBytes(key);
        if (sites != null && prefs.getBytes(key + 1) != null) {
            siteList = new Vector();
            String[] lines = ByteUtils.split(ByteUtils.bytesToString(sites, 0, sites.length), "\r\n");
            for (int i = 0; i + 1 < lines.length; i += 2) {
                siteList.addElement(lines[i]);
                siteList.addElement(lines[i + 1]);
            }
            siteListVersion = prefs.getInt(key + 1);
            siteListFormat = 2;
        }
    }

    public static void resetSiteList() {
        siteList = null;
        siteListVersion = 0;
        siteListFormat = 0;
    }

    /**
     * The program's data for export: the settings, link and file-list stores one after another,
     * each as Preferences.writeTo writes it. Null when it cannot be built.
     */
    public static byte[] exportData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Preferences.getInstance().writeTo(out);
            Preferences.getLinkStore().writeTo(out);
            Preferences.getFileStore().writeTo(out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * The two resource stores: files and images, and pages.
     */
    public static final class Stores {
        public final WebResources fileStore = new WebResources();
        public final WebResources urlStore = new WebResources();

        /**
         * Drops the stored page of url, which is no longer in the session's history.
         */
        public final void put(String sessionKey, String url) {
            urlStore.remove(sessionKey, url);
        }

        /**
         * Drops what is stored for a session.
         */
        public final void remove(String sessionKey) {
            urlStore.remove(sessionKey, null);
            fileStore.remove(sessionKey, null);
        }

        /**
         * Records the referer of the page stored last for a session. No page asks for it
         * (CacheEntry.needsReferer is never set), so nothing is kept.
         */
        public final void setReferer(String sessionKey, String referer) {
        }
    }

    /**
     * The Callback of each session key, to which the notifier delivers the session's events.
     */
    public static final class Listeners {
        private final Hashtable callbacks = new Hashtable();

        public final void register(String sessionKey, Callback callback) {
            if (sessionKey != null && callback != null) {
                callbacks.put(sessionKey, callback);
            }
        }

        /**
         * Removes callback from every session key it was registered for.
         */
        public final void unregister(Callback callback) {
            Vector keys = new Vector();
            Enumeration e = callbacks.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                if (callbacks.get(key) == callback) {
                    keys.addElement(key);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                callbacks.remove(keys.elementAt(i));
            }
        }

        public final Callback get(String sessionKey) {
            return sessionKey == null ? null : (Callback) callbacks.get(sessionKey);
        }
    }

    private static AppState instance;

    public final Stores stores = new Stores();
    public final HttpClient client = HttpClient.getInstance();
    public final Listeners listeners = new Listeners();
    public final EventLog notifier = new EventLog(listeners);
    public final Scheduler scheduler = new Scheduler();

    /** Session key of the Browser on screen. */
    public String current;
    /** "1" when the home page's images are reloaded after its HOT block changes. */
    public String hotEnabled = "1";
    /** Passed to every Parser the page loader makes. */
    public boolean parserConfig;

    /** Lock for requestTable. */
    public final Object requestLock = new Object();
    /** Finished image requests (Vector of HttpRequest) by session key, replayed on a reload. */
    public final Hashtable requestTable = new Hashtable();

    /** CacheEntry by session key. */
    private final Hashtable entries = new Hashtable();
    /** The current request of each session, by session key. */
    private final Hashtable requests = new Hashtable();
    /** Prefetched page requests by session key. */
    private final Hashtable prefetched = new Hashtable();

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public final void setCurrent(String sessionKey) {
        current = sessionKey;
    }

    public final void addEntry(CacheEntry entry) {
        if (entry != null && entry.sessionKey != null) {
            entries.put(entry.sessionKey, entry);
        }
    }

    public final CacheEntry findEntry(String sessionKey) {
        return sessionKey == null ? null : (CacheEntry) entries.get(sessionKey);
    }

    public final void removeEntry(String sessionKey) {
        if (sessionKey != null) {
            entries.remove(sessionKey);
        }
    }

    /**
     * The entry of the load id.
     */
    public final CacheEntry getEntry(String tabId) {
        if (tabId == null) {
            return null;
        }
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry entry = (CacheEntry) e.nextElement();
            if (tabId.equals(entry.tabId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Ends the load of entry: it is unregistered together with its current request, and marked
     * stopped when stopped is set.
     */
    public final void release(CacheEntry entry, boolean stopped) {
        if (entry == null) {
            return;
        }
        if (stopped) {
            entry.stopped = true;
        }
        if (entry.sessionKey != null && entries.get(entry.sessionKey) == entry) {
            entries.remove(entry.sessionKey);
            requests.remove(entry.sessionKey);
        }
    }

    /**
     * Ends the load of the load id, if it is still registered.
     */
    public final void discard(String tabId) {
        release(getEntry(tabId), false);
    }

    public final void putRequest(String sessionKey, HttpRequest request) {
        if (sessionKey != null && request != null) {
            requests.put(sessionKey, request);
        }
    }

    /**
     * The current request that carries the load token; null when that load is no longer current.
     */
    public final HttpRequest findRequest(String token) {
        if (token == null) {
            return null;
        }
        Enumeration e = requests.elements();
        while (e.hasMoreElements()) {
            HttpRequest request = (HttpRequest) e.nextElement();
            if (token.equals(request.contentType)) {
                return request;
            }
        }
        return null;
    }

    public final void storeRequest(String sessionKey, HttpRequest request) {
        if (sessionKey != null && request != null) {
            prefetched.put(sessionKey, request);
        }
    }

    public final HttpRequest getRequest(String sessionKey) {
        return sessionKey == null ? null : (HttpRequest) prefetched.get(sessionKey);
    }

    public final Vector getPendingRequests(String sessionKey) {
        if (sessionKey == null) {
            return null;
        }
        synchronized (requestLock) {
            return (Vector) requestTable.get(sessionKey);
        }
    }

    /**
     * Drops the prefetched and the finished image requests of a session.
     */
    public final void clearRequests(String sessionKey) {
        if (sessionKey == null) {
            return;
        }
        prefetched.remove(sessionKey);
        synchronized (requestLock) {
            requestTable.remove(sessionKey);
        }
    }

    /**
     * Hands a request whose body is all there (stored or local) to the page loader, as the end of
     * its load unless the session's stored images are to follow it.
     */
    public final void deliver(HttpRequest request) {
        request.connected = getPendingRequests(request.message) == null;
        WapPageLoader.getInstance().handleResponse(request, true, true);
    }
}
