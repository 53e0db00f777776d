package unnamed;

public class BrokerRequest {
}
