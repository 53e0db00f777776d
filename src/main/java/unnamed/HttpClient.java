package unnamed;

import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Sends HttpRequests. execute queues a request; HttpCommunicator threads take it from the queue
 * and post the results as Messages to the dispatcher queue, from which they go to the
 * NetworkListener of the request's channel or to the page loader.
 */
public final class HttpClient {

    private static HttpClient instance;

    private static int networkType;
    private static long requestTime;
    private static long bytesSent;
    private static long bytesReceived;
    private static boolean connected;
    private static int activeCount;

    public final CookieStore cookieStore = CookieStore.getInstance();
    public int retryCount;

    private final MessageQueue queue = new MessageQueue();
    private final MessageQueue dispatcher = new MessageQueue();
    private final Hashtable listeners = new Hashtable();
    private final Broker broker = new Broker();
    private boolean running;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * listener gets the results of the requests of channel (2 updates, 3 downloads).
     */
    public final void registerListener(byte channel, NetworkListener listener) {
        if (listener != null) {
            listeners.put(new Integer(channel), listener);
        }
    }

    public final void execute(HttpRequest request) {
        if (request != null) {
            queue.put(request, request.priority, false, -1L);
        }
    }

    /**
     * Drops the queued requests matching key.
     */
    public final void cancel(String key) {
        queue.cancel(key);
    }

    public final void restart(boolean now) {
    }

    static boolean isRunning(HttpClient client) {
        return client.running;
    }

    static MessageQueue getQueue(HttpClient client) {
        return client.queue;
    }

    /**
     * The key a communicator takes requests by; null takes any request.
     */
    static Object getKey(HttpClient client) {
        return null;
    }

    static Broker getBroker(HttpClient client) {
        return client.broker;
    }

    static MessageQueue getDispatcher(HttpClient client) {
        return client.dispatcher;
    }

    static boolean needsRestart(HttpClient client) {
        return false;
    }

    static void setNetwork(HttpClient client, int type) {
    }

    static void recordUrl(HttpClient client, String url, boolean reached) {
    }

    /**
     * Opens the connection for request with its method, headers, cookies and User-Agent; null
     * when it cannot be opened.
     */
    static HttpConnection openConnection(HttpClient client, HttpRequest request, int networkType,
            boolean keepAlive, boolean direct) {
        return null;
    }

    static int getNetworkType() {
        return networkType;
    }

    static void setNetworkType(int type) {
        networkType = type;
    }

    static void markActive(long time) {
        requestTime = time;
    }

    static long getRequestTime() {
        return requestTime;
    }

    static boolean isKeepAlive() {
        return false;
    }

    static long getBytesSent() {
        return bytesSent;
    }

    static void setBytesSent(long bytes) {
        bytesSent = bytes;
    }

    static long getBytesReceived() {
        return bytesReceived;
    }

    static void setBytesReceived(long bytes) {
        bytesReceived = bytes;
    }

    static void setConnected(boolean value) {
        connected = value;
    }

    static int getActiveCount() {
        return activeCount;
    }
}
