package unnamed;

import java.util.Vector;

/**
 * Reads a broker reply chunk by chunk. parse returns the response parts found so far (an empty
 * array while a part is incomplete; null stops the reading). header and cookies are set once read.
 */
public final class BrokerParser {
    public BrokerHeader header;
    /** Set-Cookie values of the reply, see CookieStore.putCookies. */
    public Vector[] cookies;

    public final Object[] parse(HttpRequest request, byte[] data, int offset, int length, boolean more) {
        return new Object[0];
    }
}
