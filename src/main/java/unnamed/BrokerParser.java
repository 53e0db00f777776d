package unnamed;

public class BrokerParser {
}
