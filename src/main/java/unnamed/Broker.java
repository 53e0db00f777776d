package unnamed;

public class Broker {
}
