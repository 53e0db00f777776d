package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * URL helpers, and a store of downloaded resources: one instance holds images and files, another
 * pages. Entries are held in memory under their key; getEntry finds one by its URL.
 */
public final class WebResources {

    private final Hashtable entries = new Hashtable();

    /**
     * The host of url in lower case, without user info or port; "" when url has no "://", null
     * for null.
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host.toLowerCase();
    }

    /**
     * Code of the scheme of url: 1 http, 5 https, 9 the app's own pages (webapp://, appscheme://),
     * 2 a phone number (tel:, wtai://wp/mc;), 6 a text message (sms:), 0 anything else.
     */
    public static short schemeOf(String url) {
        if (url == null) {
            return 0;
        }
        String s = url.trim().toLowerCase();
        if (s.startsWith("http://")) {
            return 1;
        }
        if (s.startsWith("https://")) {
            return 5;
        }
        if (s.startsWith("webapp://") || s.startsWith("appscheme://")) {
            return 9;
        }
        if (s.startsWith("tel:") || s.startsWith("wtai://wp/mc;")) {
            return 2;
        }
        if (s.startsWith("sms:")) {
            return 6;
        }
        return 0;
    }

    /**
     * url made ready to send. Mode 0 (the only mode): surrounding blanks go, a URL without a
     * scheme gets "http://", scheme and host are put in lower case, and an empty path becomes "/".
     */
    public static String normalize(String url, int mode) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int colon = s.indexOf(':');
        int schemeEnd = s.indexOf("://");
        if (schemeEnd < 0) {
            // "tel:", "sms:" and other opaque URLs are kept; a bare host, with or without a port
            // ("localhost:8080", "example.com:80"), gets http.
            String head = colon > 0 ? s.substring(0, colon) : "";
            if (colon > 0 && isScheme(head) && head.indexOf('.') < 0
                    && !head.equalsIgnoreCase("localhost")) {
                return s;
            }
            s = "http://" + s;
            schemeEnd = 4;
        }
        int hostStart = schemeEnd + 3;
        int hostEnd = hostStart;
        while (hostEnd < s.length() && "/?#".indexOf(s.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String rest = s.substring(hostEnd);
        if (rest.length() == 0 || rest.charAt(0) != '/') {
            rest = "/" + rest;
        }
        return s.substring(0, schemeEnd).toLowerCase() + "://"
            + s.substring(hostStart, hostEnd).toLowerCase() + rest;
    }

    private static boolean isScheme(String s) {
        if (s.length() == 0 || !isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(isLetter(c) || Character.isDigit(c) || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * rel resolved against base as RFC 3986 says. rel with a scheme is returned trimmed; a null
     * base leaves rel as it is; a null rel gives base.
     */
    public static String resolveUrl(String rel, String base) {
        if (rel == null) {
            return base;
        }
        rel = rel.trim();
        if (base == null || base.length() == 0) {
            return rel;
        }
        int colon = rel.indexOf(':');
        int stop = firstOf(rel, "/?#");
        if (colon > 0 && (stop < 0 || colon < stop) && isScheme(rel.substring(0, colon))) {
            return rel;
        }
        base = base.trim();
        int schemeEnd = base.indexOf("://");
        if (schemeEnd < 0) {
            int c = base.indexOf(':');
            return c > 0 && rel.length() == 0 ? base : rel;
        }
        String scheme = base.substring(0, schemeEnd + 1);
        int authEnd = firstOf(base.substring(schemeEnd + 3), "/?#");
        authEnd = authEnd < 0 ? base.length() : schemeEnd + 3 + authEnd;
        String authority = base.substring(0, authEnd);
        String basePath = base.substring(authEnd);
        int q = firstOf(basePath, "?#");
        String baseQuery = "";
        if (q >= 0) {
            baseQuery = basePath.substring(q);
            basePath = basePath.substring(0, q);
            int h = baseQuery.indexOf('#');
            if (h >= 0) {
                baseQuery = baseQuery.substring(0, h);
            }
        }
        if (rel.length() == 0) {
            return authority + basePath + baseQuery;
        }
        if (rel.startsWith("//")) {
            return scheme + rel;
        }
        if (rel.charAt(0) == '#') {
            return authority + basePath + baseQuery + rel;
        }
        if (rel.charAt(0) == '?') {
            return authority + basePath + rel;
        }
        String relPath = rel;
        String relTail = "";
        int t = firstOf(rel, "?#");
        if (t >= 0) {
            relPath = rel.substring(0, t);
            relTail = rel.substring(t);
        }
        String merged;
        if (relPath.startsWith("/")) {
            merged = relPath;
        } else {
            int slash = basePath.lastIndexOf('/');
            merged = (slash < 0 ? "/" : basePath.substring(0, slash + 1)) + relPath;
        }
        return authority + removeDotSegments(merged) + relTail;
    }

    private static int firstOf(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String removeDotSegments(String path) {
        String[] segments = ByteUtils.split(path, "/");
        String[] out = new String[segments.length];
        int n = 0;
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            boolean last = i == segments.length - 1;
            if (seg.equals(".")) {
                if (last) {
                    out[n++] = "";
                }
            } else if (seg.equals("..")) {
                if (n > 1) {
                    n--;
                }
                if (last) {
                    out[n++] = "";
                }
            } else {
                out[n++] = seg;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out[i]);
        }
        if (sb.length() == 0 || sb.charAt(0) != '/') {
            sb.insert(0, '/');
        }
        return sb.toString();
    }

    /**
     * s percent-encoded as UTF-8. Letters, digits and "-_.!~*'()" are kept. A blank becomes '+'
     * when form is set, "%20" otherwise.
     */
    public static String urlEncode(String s, boolean form) {
        if (s == null) {
            return null;
        }
        byte[] bytes = ByteUtils.toUtf8Bytes(s);
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.!~*'()".indexOf(b) >= 0) {
                sb.append((char) b);
            } else if (b == ' ' && form) {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /**
     * text with its WML variable references replaced from vars: "$(name)", "$(name:conv)" and
     * "$name"; "$$" gives "$". conv "e"/"escape" URL-encodes the value, "u"/"unesc" decodes it,
     * "n"/"noesc" or none keeps it. An unknown or unset variable gives "".
     */
    public static String resolve(String text, Hashtable vars) {
        if (text == null || text.indexOf('$') < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c != '$' || i + 1 >= n) {
                sb.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            String name;
            String conv = null;
            if (next == '$') {
                sb.append('$');
                i += 2;
                continue;
            } else if (next == '(') {
                int close = text.indexOf(')', i + 2);
                if (close < 0) {
                    sb.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 2, close).trim();
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    conv = name.substring(colon + 1).trim().toLowerCase();
                    name = name.substring(0, colon).trim();
                }
                i = close + 1;
            } else {
                int end = i + 1;
                while (end < n && (Character.isDigit(text.charAt(end))
                        || isLetter(text.charAt(end))
                        || text.charAt(end) == '_')) {
                    end++;
                }
                if (end == i + 1) {
                    sb.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 1, end);
                i = end;
            }
            Object value = vars == null ? null : vars.get(name);
            String v = value == null ? "" : value.toString();
            if ("e".equals(conv) || "escape".equals(conv)) {
                v = urlEncode(v, true);
            } else if ("u".equals(conv) || "unesc".equals(conv)) {
                v = PathUtils.unescape(v, true);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Stores data fetched from url for the page pageKey, replacing an entry for the same url.
     * hash and persist are not used: the store lives in memory.
     */
    public final void save(String pageKey, String url, short hash, byte[] data, boolean persist) {
        if (url == null) {
            return;
        }
        entries.put(url, new ResourceEntry((byte) 2, pageKey, url, url, data));
    }

    /**
     * Adds entry under its key. persist is not used: the store lives in memory.
     */
    public final void store(ResourceEntry entry, boolean persist) {
        if (entry == null || entry.key == null) {
            return;
        }
        entries.put(entry.key, entry);
    }

    /**
     * Drops the entries of a session fetched from url, or all of the session's entries when url
     * is null.
     */
    public final void remove(String sessionKey, String url) {
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            ResourceEntry entry = (ResourceEntry) entries.get(key);
            // An image is held under its page's key, which starts with the session key.
            String owner = entry.sessionKey == null ? "" : entry.sessionKey;
            if ((owner.equals(sessionKey) || owner.startsWith(sessionKey + "|"))
                    && (url == null || url.equals(entry.url))) {
                entries.remove(key);
            }
        }
    }

    public final ResourceEntry find(String key) {
        if (key == null) {
            return null;
        }
        return (ResourceEntry) entries.get(key);
    }

    /**
     * The entry fetched from url.
     */
    public final ResourceEntry getEntry(String url) {
        if (url == null) {
            return null;
        }
        ResourceEntry entry = (ResourceEntry) entries.get(url);
        if (entry != null) {
            return entry;
        }
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            entry = (ResourceEntry) e.nextElement();
            if (url.equals(entry.url)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The image fetched from url; null when there is none or it cannot be decoded.
     */
    public final Image getImage(String url) {
        ResourceEntry entry = getEntry(url);
        if (entry == null || entry.data == null || entry.data.length == 0) {
            return null;
        }
        try {
            return Image.createImage(entry.data, 0, entry.data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
