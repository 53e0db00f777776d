package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers for URL paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * url without its fragment, and also without its query when dropQuery is set.
     */
    public static String cleanPath(String url, boolean dropQuery) {
        if (url == null) {
            return null;
        }
        int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        if (dropQuery) {
            int q = url.indexOf('?');
            if (q >= 0) {
                url = url.substring(0, q);
            }
        }
        return url;
    }

    /**
     * Decodes %XX escapes (the bytes taken as UTF-8), and '+' as a space when plusAsSpace is
     * set. A '%' not followed by two hex digits is kept as it is.
     */
    public static String unescape(String s, boolean plusAsSpace) {
        if (s == null || (s.indexOf('%') < 0 && (!plusAsSpace || s.indexOf('+') < 0))) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int hi;
            int lo;
            if (c == '%' && i + 2 < length
                    && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                out.write((hi << 4) | lo);
                i += 2;
            } else if (c == '+' && plusAsSpace) {
                out.write(' ');
            } else {
                byte[] bytes = ByteUtils.toUtf8Bytes(String.valueOf(c));
                if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length) {
                    bytes = ByteUtils.toUtf8Bytes(s.substring(i, i + 2));
                    i++;
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        byte[] data = out.toByteArray();
        return ByteUtils.bytesToString(data, 0, data.length);
    }
}
