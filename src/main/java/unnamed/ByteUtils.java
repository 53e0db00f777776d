package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for bytes, strings, file names and clip rectangles. Integers are stored
 * big-endian in 4 bytes.
 */
public final class ByteUtils {

    private static Random random;
    private static int requestId;

    private ByteUtils() {
    }

    /**
     * Prepares the shared state (the request id seed). Safe to call any number of times.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
            requestId = (random.nextInt() >>> 1) % 100000;
        }
    }

    /**
     * A fresh positive id for a request; each call gives a new value.
     */
    public static synchronized int nextRequestId() {
        init();
        if (++requestId <= 0) {
            requestId = 1;
        }
        return requestId;
    }

    /**
     * Whether the heap is large enough for big images when totalMemory() does not show it:
     * the free memory after a collection is above 400 KB.
     */
    public static boolean hasLargeHeap() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        return runtime.freeMemory() >= 409600L;
    }

    public static boolean equal(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean equal(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe String.startsWith: false when either argument is null.
     */
    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /**
     * Writes a log line (level, category, text) when verbose logging is on.
     */
    public static void log(byte level, byte category, String text) {
        if (DebugConfig.verbose) {
            System.out.println("[" + level + "/" + category + "] " + text);
        }
    }

    /**
     * Writes the low 32 bits of value at off, big-endian.
     */
    public static void writeInt(byte[] data, int off, long value) {
        data[off] = (byte) (value >> 24);
        data[off + 1] = (byte) (value >> 16);
        data[off + 2] = (byte) (value >> 8);
        data[off + 3] = (byte) value;
    }

    /**
     * Reads a big-endian 4-byte int at off.
     */
    public static int readInt(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
                | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    /**
     * The value as 4 big-endian bytes.
     */
    public static byte[] toBytes(int value) {
        byte[] data = new byte[4];
        writeInt(data, 0, value);
        return data;
    }

    public static byte[] toUtf8Bytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * Decodes len bytes from off as UTF-8; null for a null array.
     */
    public static String bytesToString(byte[] data, int off, int len) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, off, len);
        }
    }

    /**
     * The raw value of the query parameter name in url ("" for "name" or "name="), or null
     * when the url has no such parameter.
     */
    public static String queryParam(String name, String url) {
        if (name == null || url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        int end = url.indexOf('#', q);
        String query = end < 0 ? url.substring(q + 1) : url.substring(q + 1, end);
        int start = 0;
        while (start <= query.length()) {
            int amp = query.indexOf('&', start);
            if (amp < 0) {
                amp = query.length();
            }
            String pair = query.substring(start, amp);
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
            start = amp + 1;
        }
        return null;
    }

    /**
     * Splits s at every occurrence of separator. Pieces are not trimmed and empty pieces are
     * kept, so "a;;b" gives {"a", "", "b"}. A null s gives an empty array.
     */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        if (separator == null || separator.length() == 0) {
            parts.addElement(s);
        } else {
            int start = 0;
            int at;
            while ((at = s.indexOf(separator, start)) >= 0) {
                parts.addElement(s.substring(start, at));
                start = at + separator.length();
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The file name for a download: the filename parameter of the Content-Disposition header if
     * present, else the last path segment of url (without query or fragment).
     */
    public static String parseFileName(String url, String contentDisposition) {
        if (contentDisposition != null) {
            String lower = contentDisposition.toLowerCase();
            int at = lower.indexOf("filename=");
            if (at >= 0) {
                String name = contentDisposition.substring(at + 9).trim();
                int semi = name.indexOf(';');
                if (semi >= 0) {
                    name = name.substring(0, semi).trim();
                }
                if (name.length() >= 2 && name.charAt(0) == '"') {
                    int close = name.indexOf('"', 1);
                    name = close > 0 ? name.substring(1, close) : name.substring(1);
                }
                name = extractFileName(name.replace('\\', '/'));
                if (name != null && name.length() > 0) {
                    return name;
                }
            }
        }
        return extractFileName(PathUtils.cleanPath(url, true));
    }

    /**
     * The part of path after its last '/', or null when path is null.
     */
    public static String extractFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The type of a file from its extension: 17 for an installable package (".mi"), 0 otherwise.
     */
    public static int fileType(String fileName) {
        if (fileName == null) {
            return 0;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.substring(dot + 1).toLowerCase().equals("mi")) {
            return 17;
        }
        return 0;
    }

    /**
     * The default folder for saved files: the memory card folder the device names, else its
     * first file system root, else "file:///C:/". Returns null when no file system can be
     * reached.
     */
    public static String defaultDirectory() {
        try {
            String dir = System.getProperty("fileconn.dir.memorycard");
            if (dir != null && dir.trim().length() > 0) {
                return dir;
            }
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                return null;
            }
            java.util.Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                return "file:///" + roots.nextElement();
            }
            return "file:///C:/";
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Breaks text into lines no wider than width in font, at spaces where possible and always
     * at '\n'. maxLines limits the number of lines (-1 = no limit). The lines are char[].
     */
    public static Vector wrapText(String text, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        char[] chars = text.toCharArray();
        int length = chars.length;
        int start = 0;
        while (start < length && (maxLines < 0 || lines.size() < maxLines)) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < length && chars[end] != '\n') {
                int w = font.charWidth(chars[end]);
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            int next = end;
            if (end < length) {
                if (chars[end] == '\n' || chars[end] == ' ') {
                    next = end + 1;
                } else if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, end - start);
            lines.addElement(line);
            start = next;
        }
        return lines;
    }

    /**
     * The current clip of g, for restoreClip.
     */
    public static Rect saveClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Rect clip, Graphics g) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Whether an attribute value marks a flag as set: "1" or "true".
     */
    public static boolean isFlagSet(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /**
     * Whether the two rectangles overlap; rectangles that only touch do not.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
