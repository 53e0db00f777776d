package unnamed;

public class BrokerSession {
}
