package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends HttpRequests. execute queues a request; HttpCommunicator threads take it from the queue
 * and post the results as Messages to the dispatcher queue, from which this class's thread hands
 * them to the NetworkListener of the request's channel or to the page loader.
 */
public final class HttpClient implements Runnable {

    private static HttpClient instance;

    private static int networkType;
    private static long requestTime;
    private static long bytesSent;
    private static long bytesReceived;

    public final CookieStore cookieStore = CookieStore.getInstance();
    public int retryCount;

    private final MessageQueue queue = new MessageQueue();
    private final MessageQueue dispatcher = new MessageQueue();
    private final Hashtable listeners = new Hashtable();
    private final Broker broker = new Broker();
    /** Page-loader requests whose first part was handed on and whose last part has not come. */
    private final Hashtable inProgress = new Hashtable();
    private final HttpCommunicator[] communicators = new HttpCommunicator[3];
    private boolean running = true;

    /**
     * Starts the communicators: the first, at thread priority 5, takes only requests of
     * priority 5 (the update exchange), so a long download never holds those up; the others take
     * any request.
     */
    private HttpClient() {
        for (int i = 0; i < communicators.length; i++) {
            communicators[i] = new HttpCommunicator(this);
            communicators[i].setPriority(i == 0 ? 5 : 4);
            communicators[i].start();
        }
        new Thread(this).start();
    }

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

    /**
     * Nothing to restart: a communicator survives every failed request (needsRestart is false).
     */
    public final void restart(boolean now) {
    }

    /**
     * The dispatcher: hands each Message on, and every 5 s lets the communicators close stalled
     * connections.
     */
    public final void run() {
        while (running) {
            Message message = (Message) dispatcher.take(0, null, 5000L);
            for (int i = 0; i < communicators.length; i++) {
                communicators[i].checkTimeout();
            }
            if (message == null || message.request == null) {
                continue;
            }
            try {
                dispatch(message.code, message.request, message);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Kind 100 goes to channel 2; kind 56 without a load id (sent by the download manager,
     * not through RequestDispatcher) to channel 3; everything else to the page loader. Code 1000
     * is a part of the body, 5000/5002/5003/6009 are progress with a Vector, any other code a
     * failure (an HTTP status or 6000-6005) with a detail text.
     */
    private void dispatch(int code, HttpRequest request, Message message) {
        boolean progress = code == 5000 || code == 5002 || code == 5003 || code == 6009;
        int channel = request.timeout == 100 ? 2 : (request.timeout == 56 && request.key == null ? 3 : 0);
        if (channel != 0) {
            NetworkListener listener = (NetworkListener) listeners.get(new Integer(channel));
            if (listener == null) {
                return;
            }
            if (code == 1000) {
                // The update manager reads getResponseData; the download manager drains the
                // buffer itself.
                if (channel == 2) {
                    request.getResponse();
                }
                listener.handleReply(request);
            } else if (progress) {
                listener.onResponseData(code, request, (Vector) message.data);
            } else {
                listener.onRequestFailed(code, request, message.detail);
            }
            return;
        }
        WapPageLoader loader = WapPageLoader.getInstance();
        if (code == 1000) {
            request.getResponse();
            boolean first = inProgress.remove(request) == null;
            boolean complete = !request.ready;
            if (!complete) {
                inProgress.put(request, request);
            }
            // The communicator marks the last part of every broker reply finished, but finished
            // means a prefetched page to the loader: BrokerParser marks the end of any other
            // reply connected.
            if (request.connected) {
                request.finished = false;
            }
            loader.handleResponse(request, first, complete);
        } else if (progress) {
            loader.dispatchEvent(code, request, (Vector) message.data);
        } else {
            inProgress.remove(request);
            loader.dispatchEventMessage(code, request, message.detail);
        }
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

    /** The network in use changed; the client keeps nothing per network. */
    static void setNetwork(HttpClient client, int type) {
    }

    /** Whether url was reached; the client keeps no list of reached addresses. */
    static void recordUrl(HttpClient client, String url, boolean reached) {
    }

    /**
     * Opens the connection for request's baseUrl with its method, its headers, the cookies held
     * for that URL and the User-Agent.
     */
    static HttpConnection openConnection(HttpClient client, HttpRequest request, int networkType,
            boolean keepAlive, boolean direct) throws java.io.IOException {
        HttpConnection connection = (HttpConnection) Connector.open(request.baseUrl, Connector.READ_WRITE, true);
        connection.setRequestMethod(request.method);
        Enumeration names = request.headers.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            connection.setRequestProperty(name, (String) request.headers.get(name));
        }
        Hashtable cookies = client.cookieStore.getCookies(request.baseUrl);
        if (cookies.size() > 0) {
            connection.setRequestProperty("Cookie", CookieStore.join(cookies));
        }
        String agent = AppState.getUserAgent();
        if (agent.length() > 0) {
            connection.setRequestProperty("User-Agent", agent);
        }
        return connection;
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

    /**
     * A connection is closed once its response is read; none is reused.
     */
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

    /** A connection was made; nothing reads it. */
    static void setConnected(boolean value) {
    }

    /** Always 0: nothing counts the active connections. */
    static int getActiveCount() {
        return 0;
    }
}
