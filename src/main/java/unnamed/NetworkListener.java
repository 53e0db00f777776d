package unnamed;

public interface NetworkListener {
}
