package unnamed;

/**
 * One call of the update exchange: a function name, a servant name, a request id and named
 * values. encode gives the packet to send, starting with its 4-byte length; decode reads such a
 * packet. The packet format is still to be written.
 */
public final class RpcBuffer {

    public final void setFunctionName(String name) {
    }

    public final void setRequestId(int id) {
    }

    public final void setServantName(String name) {
    }

    public final void put(String name, Object value) {
    }

    /**
     * The packet, or null when it cannot be made.
     */
    public final byte[] encode() {
        return null;
    }

    public final void decode(byte[] packet) {
    }

    /**
     * The value stored under name, read as the type of prototype (an Integer, or an
     * UpdateResponse that is filled and returned); null when there is none.
     */
    public final Object get(Object prototype, String name) {
        return null;
    }
}
