package unnamed;

/**
 * The header of a broker reply: the session it belongs to and the response stream descriptor.
 */
public final class BrokerHeader {
    public HttpStream stream;
    public String sessionId;
    public String token;
}
