package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a broker reply chunk by chunk. The reply is a header block ("session: id", "token: t",
 * any number of "cookie: Set-Cookie value" lines, then an empty line), then parts, each a header
 * block ("kind: 55|52|54", "url", "type", "length", for kind 54 also "disposition", "size",
 * "referer") followed by length bytes. The page part (55) fills the request itself; an image (52)
 * or a download offer (54) becomes a new request of that kind with the load's keys.
 * <p>
 * parse returns the parts found so far: the page as its bytes come, every other part once
 * complete; an empty array while nothing is ready. The last complete part is held back until the
 * reply ends, and then marked connected (the end of the reply) unless the request is a prefetch
 * (sent finished), whose parts all stay finished. header and cookies are set once read, and the
 * cookies go to the CookieStore for the request's URL then.
 */
public final class BrokerParser {
    public BrokerHeader header;
    /** Set-Cookie values of the reply, see CookieStore.putCookies. */
    public Vector[] cookies;

    private final ElementList pending = new ElementList((byte) 1);
    private boolean prefetch;
    /** The part whose body is being read, its length left, and the last complete part. */
    private HttpRequest part;
    private int left;
    private HttpRequest held;

    public final Object[] parse(HttpRequest request, byte[] data, int offset, int length, boolean more) {
        if (header == null && pending.size() == 0) {
            prefetch = request.finished;
        }
        pending.append(data, offset, length);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        Vector out = new Vector();
        boolean pageBytes = false;
        while (true) {
            if (part == null) {
                int end = blankLine(buf, pos);
                if (end < 0) {
                    break;
                }
                Hashtable fields = fields(ByteUtils.bytesToString(buf, pos, end - pos));
                pos = end + 2;
                if (header == null) {
                    header = new BrokerHeader();
                    header.sessionId = (String) fields.get("session");
                    header.token = (String) fields.get("token");
                    cookies = new Vector[] {(Vector) fields.get("cookie")};
                    // Stored at once: the page can be handed on complete before the reply ends
                    // (a partial page part already posted, or a later part releasing it), and the
                    // next load must send them. The store at the reply's end repeats them.
                    CookieStore.getInstance().putCookies(request.baseUrl, cookies);
                    continue;
                }
                part = newPart(request, fields);
                left = Integer.parseInt((String) fields.get("length"));
            }
            int n = Math.min(left, buf.length - pos);
            left -= n;
            part.append(buf, pos, n, left > 0);
            pos += n;
            if (left > 0) {
                pageBytes = part == request && n > 0;
                break;
            }
            if (held != null) {
                out.addElement(held);
            }
            held = part;
            part = null;
            pageBytes = false;
        }
        pending.clear();
        pending.append(buf, pos, buf.length - pos);
        if (more) {
            if (pageBytes) {
                out.addElement(request);
            }
        } else {
            if (part != null) {
                // The reply broke off inside a part: what came is all there is.
                part.append(null, 0, 0, false);
                if (held != null) {
                    out.addElement(held);
                }
                held = part;
                part = null;
            }
            if (held != null) {
                held.connected = !prefetch;
                out.addElement(held);
                held = null;
            }
        }
        Object[] parts = new Object[out.size()];
        out.copyInto(parts);
        return parts;
    }

    private static HttpRequest newPart(HttpRequest request, Hashtable fields) {
        int kind = Integer.parseInt((String) fields.get("kind"));
        String type = (String) fields.get("type");
        if (kind == 55) {
            request.putHeader("Content-Type", type);
            return request;
        }
        HttpRequest part = new HttpRequest(kind, (String) fields.get("url"), null);
        part.message = request.message;
        part.key = request.key;
        part.contentType = request.contentType;
        part.finished = request.finished;
        part.putHeader("Content-Type", type);
        part.putHeader("Content-Disposition", (String) fields.get("disposition"));
        part.putHeader("FileSIZE", (String) fields.get("size"));
        part.putHeader("Referer", (String) fields.get("referer"));
        return part;
    }

    /**
     * The index of the "\n\n" that ends the header block starting at from; -1 when not there yet.
     */
    private static int blankLine(byte[] buf, int from) {
        for (int i = from; i + 1 < buf.length; i++) {
            if (buf[i] == '\n' && buf[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /**
     * The "name: value" lines of a header block; "cookie" collects a Vector of values.
     */
    private static Hashtable fields(String block) {
        Hashtable fields = new Hashtable();
        Vector cookies = new Vector();
        fields.put("cookie", cookies);
        String[] lines = ByteUtils.split(block, "\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim().toLowerCase();
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("cookie")) {
                cookies.addElement(value);
            } else {
                fields.put(name, value);
            }
        }
        return fields;
    }
}
