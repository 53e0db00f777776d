package unnamed;

/**
 * Facts about the client sent to the servers.
 */
public final class ClientInfo {

    /** Version of the broker protocol the client speaks. */
    public static int version = 1;

    private ClientInfo() {
    }
}
