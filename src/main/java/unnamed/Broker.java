package unnamed;

import java.util.Hashtable;

/**
 * The vendor's proxy: page requests and polls are packed into envelopes and sent to it, and its
 * replies are read by a BrokerParser per load token.
 */
public final class Broker {
    /** BrokerSession by session key (HttpRequest.message). */
    public final Hashtable sessions = new Hashtable();
    /** BrokerParser by load token (HttpRequest.contentType). */
    public final Hashtable parsers = new Hashtable();
    public final CookieStore cookieStore = CookieStore.getInstance();

    /**
     * Completes request from the page request and the session before it is encoded.
     */
    public final void prepare(BrokerRequest request, HttpRequest source, BrokerSession session) {
    }

    /**
     * Drops the parser of the load token.
     */
    public final void release(String token) {
        if (token != null) {
            parsers.remove(token);
        }
    }

    public static byte[] encodeRequest(String token, String type, BrokerRequest request) {
        return null;
    }

    public static byte[] encodePush(String token, String type, PushRequest request) {
        return null;
    }

    /**
     * The request that carries envelope to the broker for source.
     */
    public static HttpRequest wrap(HttpRequest source, byte[] envelope) {
        return null;
    }

    /**
     * Streams the attached file after the body; the bytes sent, 0 or less on failure.
     */
    public static int uploadFile(HttpRequest request, HttpCommunicator communicator) {
        return 0;
    }

    /**
     * Reads a poll reply into request.cache.
     */
    public static void onPush(HttpRequest request) {
    }
}
