package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The loading state shared by the dispatcher and the page loader: the stores, the services, the
 * cache entries of the loads in progress and the requests behind them.
 */
public final class AppState2 {

    /**
     * The two resource stores: files and images, and pages.
     */
    public static final class Stores {
        public final WebResources fileStore = new WebResources();
        public final WebResources urlStore = new WebResources();

        /**
         * Drops the stored page of url, which is no longer in the session's history.
         */
        public final void put(String sessionKey, String url) {
            urlStore.remove(sessionKey, url);
        }

        /**
         * Drops what is stored for a session.
         */
        public final void remove(String sessionKey) {
            urlStore.remove(sessionKey, null);
            fileStore.remove(sessionKey, null);
        }

        /**
         * Records the referer of the page stored last for a session. No page asks for it
         * (CacheEntry.needsReferer is never set), so nothing is kept.
         */
        public final void setReferer(String sessionKey, String referer) {
        }
    }

    /**
     * The Callback of each session key, to which the notifier delivers the session's events.
     */
    public static final class Listeners {
        private final Hashtable callbacks = new Hashtable();

        public final void register(String sessionKey, Callback callback) {
            if (sessionKey != null && callback != null) {
                callbacks.put(sessionKey, callback);
            }
        }

        /**
         * Removes callback from every session key it was registered for.
         */
        public final void unregister(Callback callback) {
            Vector keys = new Vector();
            Enumeration e = callbacks.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                if (callbacks.get(key) == callback) {
                    keys.addElement(key);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                callbacks.remove(keys.elementAt(i));
            }
        }

        public final Callback get(String sessionKey) {
            return sessionKey == null ? null : (Callback) callbacks.get(sessionKey);
        }
    }

    private static AppState2 instance;

    public final Stores stores = new Stores();
    public final HttpClient client = HttpClient.getInstance();
    public final Listeners listeners = new Listeners();
    public final EventLog notifier = new EventLog(listeners);
    public final Scheduler scheduler = new Scheduler();

    /** Session key of the Browser on screen. */
    public String current;
    /** "1" when the home page's images are reloaded after its HOT block changes. */
    public String hotEnabled = "1";
    /** Passed to every Parser the page loader makes. */
    public boolean parserConfig;

    /** Lock for requestTable. */
    public final Object requestLock = new Object();
    /** Finished image requests (Vector of HttpRequest) by session key, replayed on a reload. */
    public final Hashtable requestTable = new Hashtable();

    /** CacheEntry by session key. */
    private final Hashtable entries = new Hashtable();
    /** The current request of each session, by session key. */
    private final Hashtable requests = new Hashtable();
    /** Prefetched page requests by session key. */
    private final Hashtable prefetched = new Hashtable();

    public static synchronized AppState2 getInstance() {
        if (instance == null) {
            instance = new AppState2();
        }
        return instance;
    }

    public final void setCurrent(String sessionKey) {
        current = sessionKey;
    }

    public final void addEntry(CacheEntry entry) {
        if (entry != null && entry.sessionKey != null) {
            entries.put(entry.sessionKey, entry);
        }
    }

    public final CacheEntry findEntry(String sessionKey) {
        return sessionKey == null ? null : (CacheEntry) entries.get(sessionKey);
    }

    public final void removeEntry(String sessionKey) {
        if (sessionKey != null) {
            entries.remove(sessionKey);
        }
    }

    /**
     * The entry of the load id.
     */
    public final CacheEntry getEntry(String tabId) {
        if (tabId == null) {
            return null;
        }
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry entry = (CacheEntry) e.nextElement();
            if (tabId.equals(entry.tabId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Ends the load of entry: it is unregistered together with its current request, and marked
     * stopped when stopped is set.
     */
    public final void release(CacheEntry entry, boolean stopped) {
        if (entry == null) {
            return;
        }
        if (stopped) {
            entry.stopped = true;
        }
        if (entry.sessionKey != null && entries.get(entry.sessionKey) == entry) {
            entries.remove(entry.sessionKey);
            requests.remove(entry.sessionKey);
        }
    }

    /**
     * Ends the load of the load id, if it is still registered.
     */
    public final void discard(String tabId) {
        release(getEntry(tabId), false);
    }

    public final void putRequest(String sessionKey, HttpRequest request) {
        if (sessionKey != null && request != null) {
            requests.put(sessionKey, request);
        }
    }

    /**
     * The current request that carries the load token; null when that load is no longer current.
     */
    public final HttpRequest findRequest(String token) {
        if (token == null) {
            return null;
        }
        Enumeration e = requests.elements();
        while (e.hasMoreElements()) {
            HttpRequest request = (HttpRequest) e.nextElement();
            if (token.equals(request.contentType)) {
                return request;
            }
        }
        return null;
    }

    public final void storeRequest(String sessionKey, HttpRequest request) {
        if (sessionKey != null && request != null) {
            prefetched.put(sessionKey, request);
        }
    }

    public final HttpRequest getRequest(String sessionKey) {
        return sessionKey == null ? null : (HttpRequest) prefetched.get(sessionKey);
    }

    public final Vector getPendingRequests(String sessionKey) {
        if (sessionKey == null) {
            return null;
        }
        synchronized (requestLock) {
            return (Vector) requestTable.get(sessionKey);
        }
    }

    /**
     * Drops the prefetched and the finished image requests of a session.
     */
    public final void clearRequests(String sessionKey) {
        if (sessionKey == null) {
            return;
        }
        prefetched.remove(sessionKey);
        synchronized (requestLock) {
            requestTable.remove(sessionKey);
        }
    }

    /**
     * Hands a request whose body is all there (stored or local) to the page loader, as the end of
     * its load unless the session's stored images are to follow it.
     */
    public final void deliver(HttpRequest request) {
        request.connected = getPendingRequests(request.message) == null;
        WapPageLoader.getInstance().handleResponse(request, true, true);
    }
}
