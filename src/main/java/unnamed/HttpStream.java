package unnamed;

/**
 * The broker's stream descriptor for a response, handed from BrokerHeader to the request and its
 * cache entry.
 */
public final class HttpStream {
}
