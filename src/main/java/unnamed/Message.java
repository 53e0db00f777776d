package unnamed;

import java.util.Vector;

/**
 * An item of a MessageQueue. The dispatcher's work items use type and args; network and event
 * messages carry a code, the session key (message), the load id (key), a payload (data) and, for
 * network messages, the request and a failure detail.
 */
public final class Message implements Resource {
    public int type;
    public ElementList args = new ElementList();
    public Object target;
    public int code;
    public String message;
    public String key;
    public Object data;
    public HttpRequest request;
    public String detail;

    /**
     * A work item for target, which fills type and args.
     */
    public Message(Object target) {
        this.target = target;
    }

    public Message(byte type, int code, String message, String key, Object data) {
        this.type = type;
        this.code = code;
        this.message = message;
        this.key = key;
        this.data = data;
    }

    public final void setRequest(HttpRequest request) {
        this.request = request;
    }

    /**
     * The arguments handed to the listener with the code; they replace the payload.
     */
    public final void setArgs(Vector args) {
        this.data = args;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    public final int compareKey(Object item, Object key) {
        return matchKey(item, key);
    }

    /**
     * A String key matches the load id. A String[] {first, second} key matches a work item whose
     * first two args are first (exactly) and second (ignoring case).
     */
    public final int matchKey(Object item, Object key) {
        Message m = (Message) item;
        if (key instanceof String) {
            return key.equals(m.key) ? 0 : -1;
        }
        if (key instanceof String[]) {
            String[] pair = (String[]) key;
            if (pair.length < 2 || m.args.size() < 2) {
                return -1;
            }
            Object first = m.args.elementAt(0);
            Object second = m.args.elementAt(1);
            if (pair[0] != null && pair[0].equals(first)
                    && second instanceof String && pair[1] != null && pair[1].equalsIgnoreCase((String) second)) {
                return 0;
            }
        }
        return -1;
    }
}
