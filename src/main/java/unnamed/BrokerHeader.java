package unnamed;

public class BrokerHeader {
}
