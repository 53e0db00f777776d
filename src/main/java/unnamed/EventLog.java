package unnamed;

import java.util.Vector;

/**
 * Routes events to the Callback registered in listeners for their session key. postEvent
 * delivers at once on the caller's thread; postQueued leaves the event in pending, from which the
 * event thread delivers events in order of priority, then of posting. A String payload goes to notifyString, a
 * Vector to notifyList and anything else (null too) to notifyObject. Events for a key without a
 * Callback are dropped.
 */
public final class EventLog implements Runnable {

    /** Queued events not yet delivered, as Messages (code, message = session key, key = id). */
    public final MessageQueue pending = new MessageQueue();
    private final AppState.Listeners listeners;
    private Thread thread;

    public EventLog(AppState.Listeners listeners) {
        this.listeners = listeners;
    }

    public final void postEvent(int code, String sessionKey, String id, Object data, int priority) {
        deliver(code, sessionKey, id, data);
    }

    public final void postQueued(int code, String sessionKey, String id, Object data, int priority) {
        pending.put(new Message((byte) 0, code, sessionKey, id, data), priority, false, -1L);
        synchronized (this) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public final void run() {
        while (true) {
            Message m = (Message) pending.take(0, null, 0L);
            if (m == null) {
                continue;
            }
            deliver(m.code, m.message, m.key, m.data);
        }
    }

    /**
     * The page events carry the load's parsed page, as the Callback takes it with 104: 104 says
     * the entry's record was parsed, 100 brings the WML error page, which is parsed into the
     * entry first. 101, 102 and 105 carry their object as the first element of their Vector; 1006
     * (new-message counts, short[]{kind, count} each) goes to onItems. An
     * exception thrown by the Callback is not passed on.
     */
    private void deliver(int code, String sessionKey, String id, Object data) {
        Callback callback = listeners.get(sessionKey);
        if (callback == null) {
            return;
        }
        try {
            if (code == 100 || code == 104) {
                CacheEntry entry = AppState.getInstance().getEntry(id);
                if (entry == null) {
                    return;
                }
                if (code == 100) {
                    byte[] page = ByteUtils.toUtf8Bytes((String) data);
                    entry.charset = "utf-8";
                    entry.record = new DataRecord();
                    entry.record.appendData(page);
                    new Parser(entry, entry.record, false).feed(page);
                }
                callback.notifyObject(104, id, entry.getContent());
            } else if ((code == 101 || code == 102 || code == 105) && data instanceof Vector) {
                callback.notifyObject(code, id, ((Vector) data).elementAt(0));
            } else if (code == 1006) {
                callback.onItems((Vector) data);
            } else if (code == 1000) {
                // a WML timer, an enter event or a Refresh header: load [url, referer]
                Vector v = (Vector) data;
                callback.notifyKeyValue(sessionKey, (String) v.elementAt(0), (String) v.elementAt(1));
            } else if (data instanceof String) {
                callback.notifyString(code, id, (String) data);
            } else if (data instanceof Vector) {
                callback.notifyList(code, (Vector) data);
            } else {
                callback.notifyObject(code, id, data);
            }
        } catch (Exception e) {
        }
    }
}
