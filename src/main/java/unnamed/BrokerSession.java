package unnamed;

/**
 * The broker session of one Browser, kept between its requests.
 */
public final class BrokerSession {
    public final Broker broker;
    public String sessionId;
    public String token;

    public BrokerSession(Broker broker) {
        this.broker = broker;
    }
}
