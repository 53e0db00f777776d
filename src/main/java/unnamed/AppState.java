package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Program-wide state: fonts, screen size, the HOT keywords, the client identity and the data the
 * update server sends (session, server urls, content, site list, file list, splash).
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
    /** Login proof and keys of the update exchange. */
    public static byte[] clientSecret = new byte[0];
    public static byte[] secretKey = new byte[16];
    public static byte[] requestKey = new byte[16];
    /** Page data sent with a login request. */
    public static Vector defaultPageData;

    /** URL rewrite list: pattern, replacement, pattern, replacement... */
    public static Vector siteList;
    public static int siteListVersion;
    public static int siteListFormat;

    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    private static final Font[] fonts = new Font[3];
    private static int screenHeight;
    private static String sessionId;
    private static String accountInfo;
    /** slot ("9" update server, "10" its secondary) -> url */
    private static final Hashtable serverUrls = new Hashtable();
    private static UpdateResponse splashInfo;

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
            return fonts[size];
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

    /** Device id sent to the servers; the update job assigns it. */
    public static String getDeviceId() {
        return "";
    }

    /** Client version sent to the servers; the update job assigns it. */
    public static String getClientVersion() {
        return "";
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    /** The session id from the login reply, "" before login. */
    public static String getSessionToken() {
        return sessionId == null ? "" : sessionId;
    }

    public static void setAccountInfo(String info) {
        accountInfo = info;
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

    /** Further attempts allowed for a failed request of a retry kind; none yet. */
    public static int getRetryLimit(String kind, String url) {
        return 0;
    }

    /** Response code set on a request before a retry of the given kind (-1 = no answer). */
    public static int getCodeFor(String kind) {
        return -1;
    }

    public static String getHelpUrl() {
        return "";
    }

    /** Name of a pending page; the update job decodes the page bytes. */
    public static String getPageName(byte[] page) {
        return "";
    }

    public static void saveContent(byte mode, byte[] data, String key) {
        savedMode = mode;
        contentKey = key;
    }

    /** Reloads contentKey from storage; the update job stores it. */
    public static void restoreContentKey() {
    }

    public static void saveLinks(String slot, String[] titles, String[] urls) {
    }

    public static void reloadLinks() {
    }

    public static void setLinksVersion(int version) {
    }

    public static void applyHotWords(Vector words) {
        hotKeywords = words;
    }

    public static void showNotice(int type, String content) {
    }

    public static void resetPageCache() {
    }

    public static void saveSplash(UpdateResponse splash, boolean persist) {
        splashInfo = splash;
    }

    public static UpdateResponse getSplashInfo() {
        return splashInfo;
    }

    public static int getItemsPerPage() {
        return 10;
    }

    public static int getModeInfo(byte mode) {
        return 0;
    }

    /** Version of the installed skin, -1 when none. */
    public static int getSkinVersion() {
        return -1;
    }

    /** Version of a file of the update file list, "" when unknown. */
    public static String getFileVersion(String name) {
        return "";
    }

    public static void resetSiteList() {
        siteList = null;
        siteListVersion = 0;
        siteListFormat = 0;
    }

    /** The program's data for export; the export job builds it. */
    public static byte[] exportData() {
        return null;
    }
}
