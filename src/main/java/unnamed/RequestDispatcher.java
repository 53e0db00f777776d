/*
 * Routes page loads: one shared instance caches AppState's stores, client and notifier, and a
 * worker thread started in its constructor drains a MessageQueue of type-1 (home page) and type-2
 * (cached page) messages. Every loading method first swaps the CacheEntry held under the page key
 * for a fresh one through createEntry; fetch, fetchWithReferer and loadBuffer then stamp the
 * request through applyStatus and either deliver it locally, replay a stored response, or hand it
 * to the HttpClient. A repeating alarm, built from msid codes, a mode and an interval kept in
 * Preferences, sends a cookie-gated request until five idle minutes pause it. layoutHot splices a
 * block of HOT links below an 'm' input, using spacing measured by loadHomepage.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Acts as the alarm listener for its own msid timer and for per-page tasks, and as the worker's
 * Runnable.
 */
public final class RequestDispatcher implements AppListener, Runnable
{
    /**
     * These five references are copied from AppState in the constructor and again in reloadState;
     * they are not re-read on each call.
     */
    private AppState state;
    private WebResources imageResources;
    private WebResources pageResources;
    private HttpClient requestQueue;
    private EventLog eventLog;
    /**
     * Filled by enqueue from enqueueLoad and enqueueData, and emptied only by the worker in run;
     * updateEntry can also cancel queued items from it.
     */
    private MessageQueue messageQueue = new MessageQueue();
    private Thread worker;
    /**
     * Controls the worker loop in run; it is set before the thread starts so the loop is entered.
     */
    private boolean running;
    private static RequestDispatcher instance;
    /**
     * Set by onTimer once the idle limit passes and cleared by resume; while set, no msid timer is
     * running.
     */
    private boolean paused = false;
    /**
     * Time of the last markTime call in milliseconds; compared against the current time on each
     * msid tick.
     */
    private long lastInputAt = 0;
    /**
     * Vector of Integer codes, read from and saved to preference key 65543; each element is cast
     * to short when a request is built.
     */
    private Vector msids;
    /**
     * Copied into the flags of each msid request and saved under preference key 65542.
     */
    int mode;
    /**
     * Alarm period in minutes, saved under preference key 65544 and converted to milliseconds in
     * startTimer.
     */
    private int intervalMinutes;
    /**
     * Equals msids.hashCode() while the msid alarm runs and 0 after stopTimer; onTimer uses it to
     * tell the msid alarm from other tasks.
     */
    private int timerId;
    /**
     * The last msid request sent; a new one goes out only when this is null or its responseCode is
     * no longer -1.
     */
    private HttpRequest cookieRequest;
    /**
     * Six spacing values from the last loadHomepage: [0] left x, [1] line height, [2] vertical
     * gap, [3] gap after a type-50 element, [4] gap above a type-50 element, [5] horizontal gap.
     * layoutHot copies it, so loadHomepage must have run first.
     */
    private int[] layoutMetrics;
    /**
     * The element layoutHot placed most recently into the rebuilt list.
     */
    public static Element lastItem;
    /**
     * The HOT links created by the latest layoutHot call; it is replaced on each call and returned
     * to the caller.
     */
    private static Vector hotItems;
    /**
     * How much the HOT block height changed since the previous layoutHot call (new offset minus
     * old).
     */
    public static int layoutShift;
    /**
     * Vertical space taken by the HOT block; the next layoutHot call moves the later elements back
     * up by this amount before it builds a new block.
     */
    public static int layoutOffset = 0;

    /**
     * Starts the worker thread before reading preferences; run only touches messageQueue, which
     * the field initializer has already created. The msid alarm starts only when a non-empty code
     * list was saved.
     */
    private RequestDispatcher()
    {
        running = true;
        state = AppState.getInstance();
        imageResources = state.stores.fileStore;
        pageResources = state.stores.urlStore;
        requestQueue = state.client;
        eventLog = state.notifier;
        worker = new Thread(this);
        worker.start();
        RequestDispatcher self = this;
        Preferences prefs = Preferences.getInstance();
        self.msids = prefs.getVector(65543, 2);
        self.mode = prefs.getInt(65542);
        self.intervalMinutes = prefs.getInt(65544);
        if (self.msids != null && self.msids.size() > 0)
        {
            self.startTimer();
        }
    }

    /**
     * The first call builds the instance, which also starts the worker thread and possibly the
     * msid alarm.
     */
    public static RequestDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new RequestDispatcher();
        }
        return instance;
    }

    /**
     * Refreshes every cached reference from AppState so that later calls use its current objects.
     */
    protected final void reloadState()
    {
        state = AppState.getInstance();
        imageResources = state.stores.fileStore;
        pageResources = state.stores.urlStore;
        requestQueue = state.client;
        eventLog = state.notifier;
    }

    /**
     * A null message is dropped without reaching the queue.
     */
    private void enqueue(Message message)
    {
        if (message == null)
        {
            return;
        }
        messageQueue.put(message, 5, false, -1L);
    }

    /**
     * Loops on the worker thread; any exception from a single message is swallowed so the loop
     * goes on with the next one.
     */
    public final void run()
    {
        while (running)
        {
            try{
                Message message;
                // A null from take just starts the next pass of the loop.
                if ((message = (Message)messageQueue.take(0, null, 0L)) == null)
                {
                    continue;
                }
                int type = message.type;
                ElementList args = message.args;

                switch (type)
                {
                    // Type-1 arguments are the url and the body, as enqueueData adds them.
                    case 1:
                        loadHomepage((String)args.elementAt(0), (byte[])args.elementAt(1));
                        continue;
                    // Type-2 arguments come from enqueueLoad in the order url, referer, baseUrl,
                    // name, body, id, back.
                    case 2:
                        String url = (String)args.elementAt(0);
                        String referer = (String)args.elementAt(1);
                        String baseUrl = (String)args.elementAt(2);
                        String name = (String)args.elementAt(3);
                        byte[] response = (byte[])args.elementAt(4);
                        // The argument order is shifted on purpose: the generated id fills
                        // fetchWithReferer's referer parameter, and the referer, baseUrl and name
                        // values follow as its baseUrl, name and key.
                        fetchWithReferer(url, (String)args.elementAt(5), referer, baseUrl, name, response,
                                ((Boolean)args.elementAt(6)).booleanValue());
                        continue;
                    default:
                        continue;
                }
            }
            catch (Exception ex){}
        }
    }

    /**
     * A request of kind 50 is sent as kind 55, which applyStatus maps to 104 and fetch treats as a
     * network load with event 510.
     */
    public final String send(String url, HttpRequest request)
    {
        if (request.timeout == 50)
        {
            request.timeout = 55;
        }
        return fetch(url, request, true, false);
    }

    /**
     * Sets the HTTP method from the body: any non-empty body means POST, and then a blank or
     * missing Content-Type becomes form-urlencoded; a null or empty body means GET. Requests to a
     * local host are also marked cached.
     */
    private static void configureMethod(HttpRequest request)
    {
        byte[] body;
        if ((body = request.body) != null && body.length > 0)
        {
            request.method = "POST";
            String contentType;
            if ((contentType = request.getHeader("Content-Type")) == null || contentType.trim().equals(""))
            {
                request.putHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        }
        else
        {
            request.method = "GET";
        }
        request.retries = 5;
        if (GlobalGeom.isLocal(WebResources.getHost(request.url)))
        {
            request.cached = true;
        }
    }

    /**
     * Drops whatever is kept under key (the previous entry, its timers and any registered entry)
     * and registers a new entry that carries the key, the optional tab name and the request's url
     * and base url. The result is always a newly built object.
     */
    private CacheEntry createEntry(CacheEntry previous, String key, String name, HttpRequest request)
    {
        if (previous != null)
        {
            state.release(previous, true);
        }
        state.scheduler.cancel(key);
        if (state.findEntry(key) != null)
        {
            state.removeEntry(key);
        }
        CacheEntry entry;
        (entry = new CacheEntry()).sessionKey = key;
        if (name != null)
        {
            entry.tabId = name;
        }
        entry.pageUrl = request.url;
        entry.baseUrl = request.baseUrl;
        state.addEntry(entry);
        return entry;
    }

    /**
     * Only kinds 52, 55, 56 and 57 are accepted, mapping to 101, 104, 102 and 105; any other kind
     * returns null and leaves request and entry untouched. The mapped number only decides between
     * accepting and refusing.
     */
    private HttpRequest applyStatus(CacheEntry entry, HttpRequest request)
    {
        int code;
        switch (code = request.timeout)
        {
            case 52:
                code = 101;
                break;
            case 55:
                code = 104;
                break;
            case 56:
                code = 102;
                break;
            case 57:
                code = 105;
                break;
            default:
                code = -1;
                break;
        }
        if (code == -1)
        {
            return null;
        }
        // Links the request to its entry: the session key goes in message, the tab id in key, and
        // a timestamp in contentType. The request is then stored under the session key so
        // getRequest can find it.
        request.message = entry.sessionKey;
        request.key = entry.tabId;
        request.contentType = GeomUtil.timestamp();
        state.putRequest(entry.sessionKey, request);
        return request;
    }

    /**
     * Loads url by the request's kind: it either replays a stored response, serves an app page
     * from the page cache, or queues the request on the HttpClient. It returns the entry's tab id,
     * or null when the kind or scheme is refused or an exception occurs; in those cases the entry
     * is released.
     */
    protected final String fetch(String url, HttpRequest request, boolean z, boolean background)
    {
        int discard = 0;
        CacheEntry entry = null;
        try
        {
            entry = state.findEntry(url);
            // Any entry already kept for url is released and replaced before anything is sent.
            CacheEntry entry2 = createEntry(entry, url, null, request);
            if (entry != null && entry == entry2)
            {
                return entry.tabId;
            }
            entry = entry2;
            entry.local = false;
            entry.background = background;
            HttpRequest status;
            String original;
            String result;
            if ((status = applyStatus(entry, request)) != null)
            {
                // The url is normalized before it is stored back on the request, and the scheme
                // check below uses this normalized form.
                String host = WebResources.normalize(original = request.url, 0);
                request.setUrl(host);
                // Replaying applies only to kinds other than 56 and 57. It happens when the
                // request stored for url already targets the same address (ignoring case).
                if (request.timeout != 56)
                {
                    if (request.timeout != 57)
                    {
                        entry.addRequest(request);
                        HttpRequest cached;
                        if ((cached = state.getRequest(url)) != null)
                        {
                            String cachedUrl = cached.url;
                            if (cachedUrl.equalsIgnoreCase(request.url))
                            {
                                // The stored response is appended again and delivered under the
                                // new entry's ids. Every pending request for url gets the same
                                // treatment, and the stored set is then cleared.
                                cached.finished = false;
                                cached.message = request.message;
                                cached.key = request.key;
                                cached.contentType = request.contentType;
                                cached.append(cached.response, 0, cached.response.length, cached.ready);
                                state.deliver(cached);
                                Vector list;
                                if ((list = state.getPendingRequests(url)) != null)
                                {
                                    for (int index = 0; index < list.size(); index++)
                                    {
                                        HttpRequest item = (HttpRequest)list.elementAt(index);
                                        item.finished = false;
                                        item.message = request.message;
                                        item.key = request.key;
                                        item.contentType = request.contentType;
                                        item.append(item.response, 0, item.response.length, item.ready);
                                        state.deliver(item);
                                    }
                                }
                                state.clearRequests(url);
                                return entry.tabId;
                            }
                        }
                    }
                }
                short typeCode;
                // Only scheme codes 1, 5 and 9 go on; any other scheme returns null right away,
                // and the finally block does not release the entry because discard is still 0.
                switch (typeCode = WebResources.schemeOf(host))
                {
                    case 1:
                    case 5:
                    case 9:
                        l2:
                        {
                            // Kinds 55, 56 and 57 post a queued event and get their method set;
                            // other accepted kinds (52) skip this and go out as they are.
                            if (request.timeout != 55)
                            {
                                if (request.timeout != 56)
                                {
                                    if (request.timeout != 57)
                                    {
                                        break l2;
                                    }
                                }
                            }
                            request.secure = GlobalConfig.secureByDefault;
                            // Event code by kind: 55 gives 510, 56 gives 600, and 57 gives 710,
                            // which also turns secure off after it was set from the global
                            // default.
                            int code = 510;
                            if (request.timeout == 56)
                            {
                                code = 600;
                            }
                            else
                            {
                                if (request.timeout == 57)
                                {
                                    code = 710;
                                    request.secure = false;
                                }
                            }
                            eventLog.postQueued(code, request.message, request.key, null, 5);
                            configureMethod(request);
                        }
                        // The app's own pages come from the page cache, never from the network.
                        if (typeCode == 9)
                        {
                            // The request's tab id goes in as the referer parameter and its
                            // Referer header as name, so the result is that id or the cached
                            // entry's name.
                            return fetchWithReferer(url, request.key, request.url, request.getHeader("Referer"), null, request.body, false);
                        }
                        requestQueue.execute(request);
                        result = entry.tabId;
                        break;
                    default:
                        return null;
                }
                return result;
            }
            // Reached when applyStatus refuses the kind; the finally block then releases the new
            // entry and null is returned.
            discard = 1;
        }
        catch (Exception exception)
        {
            try
            {
                if (entry != null)
                {
                    state.release(entry, true);
                }
                return null;
            }
            catch (Exception exception2)
            {
                return null;
            }
        }
        finally
        {
            try
            {
                if (entry != null && discard != 0)
                {
                    state.release(entry, true);
                }
            }
            catch (Exception ex){}
        }
        return null;
    }

    public final String enqueueLoad(String url, String referer, String baseUrl, String name, byte[] body, boolean back)
    {
        String id = GeomUtil.newId();
        Message message;
        (message = new Message(this)).type = 2;
        message.args.add(url);
        message.args.add(referer);
        message.args.add(baseUrl);
        message.args.add(name);
        message.args.add(body);
        message.args.add(id);
        message.args.add(back ? Boolean.TRUE : Boolean.FALSE);
        enqueue(message);
        return id;
    }

    /**
     * Runs on the worker thread for type-2 messages, and from fetch for the app's own pages. Only
     * content already held under CacheEntry.buildKey(url, baseUrl, body) is served. Every path that
     * does not deliver logs event 5011 and releases the entry. The id passed in as referer is
     * always returned.
     */
    private String fetchWithReferer(String url, String referer, String baseUrl, String name, String key, byte[] body, boolean back)
    {
        int sent = 0;
        int discard = 0;
        CacheEntry entry = null;
        l1:
        {
            String cachedName;
            l2:
            {
                try
                {
                    // The cache key combines url, baseUrl and body the same way keepHome builds
                    // it, so pages stored there can be found here.
                    String cacheKey = CacheEntry.buildKey(url, baseUrl, body);
                    boolean found;
                    if (!(found = pageResources.find(cacheKey) != null))
                    {
                        break l1;
                    }
                    HttpRequest request;
                    (request = new HttpRequest(55, baseUrl, body)).putHeader("Referer", name);
                    String message = url;
                    request.message = message;
                    String id = referer;
                    request.key = id;
                    entry = state.findEntry(url);
                    CacheEntry entry2 = createEntry(entry, url, referer, request);
                    if (entry != null && entry == entry2)
                    {
                        cachedName = entry.tabId;
                        break l2;
                    }
                    entry = entry2;
                    ResourceEntry resource;
                    // The resource is looked up again after createEntry, since replacing the entry
                    // can change what the store holds.
                    if ((resource = pageResources.find(cacheKey)) == null)
                    {
                        break l1;
                    }
                    // The cached bytes become the response body, and the resource's fontSize is
                    // carried over as the request priority.
                    request.setBody(resource.data, false);
                    request.priority = resource.fontSize;
                    entry.buffered = true;
                    entry.local = true;
                    entry.back = back;
                    // A cached resource with null or empty data is treated as a miss: the 5011
                    // event is posted and the entry released.
                    if (resource.data == null || resource.data.length <= 0)
                    {
                        discard = 1;
                        sent = 0;
                        break l1;
                    }
                    HttpRequest request4;
                    if ((request4 = applyStatus(entry, request)) != null)
                    {
                        String requestUrl = request.url;
                        entry.pageUrl = requestUrl;
                        String requestBaseUrl = request.baseUrl;
                        entry.baseUrl = requestBaseUrl;
                        // On delivery sent becomes 1, so the common exit below posts no event and
                        // keeps the entry.
                        state.deliver(request);
                        sent = 1;
                        break l1;
                    }
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (sent == 0)
                        {
                            eventLog.postEvent(5011, url, referer, "", 5);
                        }
                        if (entry != null)
                        {
                            state.release(entry, true);
                        }
                        return referer;
                    }
                    catch (Exception exception2)
                    {
                        return referer;
                    }
                }
                catch (Throwable throwable)
                {
                    try
                    {
                        if (sent == 0)
                        {
                            eventLog.postEvent(5011, url, referer, "", 5);
                            discard = 1;
                        }
                        if (entry != null && discard != 0)
                        {
                            state.release(entry, true);
                        }
                    }
                    catch (Exception exception1) {}
                    throw throwable;
                }
                // Reached only when applyStatus refuses the request; this counts as a miss, so the
                // event is posted and the entry released.
                String result = null;
                try
                {
                    discard = 1;
                    result = referer;
                    eventLog.postEvent(5011, url, referer, "", 5);
                    if (entry != null)
                    {
                        state.release(entry, true);
                    }
                }
                catch (Exception ex){}
                return result;
            }
            try
            {
                eventLog.postEvent(5011, url, referer, "", 5);
                if (entry != null)
                {
                    state.release(entry, true);
                }
            }
            catch (Exception ex) {}
            return cachedName;
        }
        try
        {
            if (sent == 0)
            {
                eventLog.postEvent(5011, url, referer, "", 5);
                discard = 1;
            }
            if (entry != null && discard != 0)
            {
                state.release(entry, true);
            }
        }
        catch (Exception ex) {}
        return referer;
    }

    /**
     * Shows body as a page under url without any network request. The request targets a fixed
     * webapp Buffer address with kind 55, and fontSize goes in its priority. The new id is
     * returned even when an exception was swallowed on the way.
     */
    public final String loadBuffer(String url, byte[] body, byte fontSize, boolean back)
    {
        String id = GeomUtil.newId();
        try
        {
            HttpRequest request = new HttpRequest(55, "webapp://Buffer/", null);
            HttpRequest request2 = request;
            String url2 = url;
            request.message = url2;
            request2.priority = fontSize;
            CacheEntry entry = state.findEntry(url);
            CacheEntry entry2 = createEntry(entry, url, id, request2);
            if (entry != null && entry == entry2)
            {
                return entry.tabId;
            }
            CacheEntry entry3 = entry2;
            request2.setBody(body, false);
            entry3.buffered = true;
            entry3.back = back;
            applyStatus(entry3, request2);
            String requestUrl = request2.url;
            entry3.pageUrl = requestUrl;
            String baseUrl = request2.baseUrl;
            entry3.baseUrl = baseUrl;
            state.deliver(request2);
        }
        catch (Exception exception)
        {

        }
        return id;
    }

    /**
     * Queues body as the home page for url; the worker later passes it to loadHomepage.
     */
    public final void enqueueData(String url, byte[] body, boolean z)
    {
        Message message;
        (message = new Message(this)).type = 1;
        message.args.add(url);
        message.args.add(body);
        enqueue(message);
    }

    /** Keeps body in the page cache as the home page of key, where Back and Reload find it. */
    public final void keepHome(String key, byte[] body)
    {
        // Resource type 1 holds body under both the key itself and the cache key built from key
        // and HOME_URL.
        pageResources.store(new ResourceEntry((byte)1, key, CacheEntry.buildKey(key, Dialogs.HOME_URL, null), Dialogs.HOME_URL, body), false);
    }

    /**
     * Parses body as the home page for url, measures the spacing that layoutHot uses later, and
     * gives the page to WapPageLoader. On normal completion the entry is still released and null
     * is returned; exceptions also release it and return null.
     */
    private String loadHomepage(String url, byte[] body)
    {
        CacheEntry entry = null;

        String result;

        l1:
        {
            try
            {
                // The homepage request has kind 55, is insecure, and targets a fixed webapp
                // homepage address.
                HttpRequest request = new HttpRequest(55, "webapp://homepage/", null);
                boolean z = false;
                request.secure = z;
                entry = state.findEntry(url);
                CacheEntry entry2 = createEntry(entry, url, null, request);
                if (entry != null && entry == entry2)
                {
                    result = entry.sessionKey;
                    break l1;
                }
                entry = entry2;
                entry2.local = true;
                entry.buffered = true;
                String charset = "utf-8";
                entry.charset = charset;
                entry.record = new DataRecord();
                entry.record.appendData(body);
                // The raw body is also stored in the page cache before parsing, so a later load
                // through fetchWithReferer can find it.
                keepHome(url, body);
                Parser parser;
                (parser = new Parser(entry, entry.record, false)).feed(body);
                // Spacing metrics taken from the parsed page, used later by layoutHot.
                int[] metrics = new int[6];
                int count = entry.record.outBuffer.size();
                for (int i = 0; i < count; ++i)
                {
                    Element element;
                    // A slot still at 0 is tried again on later elements, so a measured value of 0
                    // never sticks. Slots [0] and [1] take the x of the first leaf type-30 element
                    // and the height of the first leaf type-49 element.
                    if ((element = (Element)entry.record.outBuffer.elementAt(i)).type == 49 && element.parts == null && metrics[1] == 0)
                    {
                        metrics[1] = element.height;
                    }
                    if (element.type == 30 && element.parts == null && metrics[0] == 0)
                    {
                        metrics[0] = element.x;
                    }
                    if (element.type == 49 && element.parts == null && metrics[2] == 0)
                    {
                        Element element2 = element;
                        for (int next = i + 1; next < count; ++next)
                        {
                            Element element3;
                            final int gap;
                            // Measures each later element against the same type-49 element: for
                            // y=10 and height=12, a following element at y=26 gives a gap of 4.
                            // That is under 12 and positive, so slot [2] becomes 4.
                            if ((gap = (element3 = (Element)entry.record.outBuffer.elementAt(next)).y - element2.y - element2.height) < element2.height && gap > 0 && metrics[2] == 0)
                            {
                                metrics[2] = gap;
                            }
                            if (element3.type == 49 && element3.parts == null && metrics[5] == 0)
                            {
                                // Slot [5] is the horizontal space between this type-49 element's
                                // right edge and the left edge of the next leaf type-49 element.
                                metrics[5] = element3.x - element2.x - element2.width;
                            }
                        }
                    }
                    // Slot [3] takes the first positive gap, smaller than the element's own
                    // height, that follows a type-50 element whose attribute 204 is positive.
                    if (element.type == 50 && element.getIntAttribute((short)204) > 0 && metrics[3] == 0)
                    {
                        Element element2 = element;
                        for (int next = i + 1; next < count; ++next)
                        {
                            Element element3;
                            final int gap;
                            if ((gap = (element3 = (Element)entry.record.outBuffer.elementAt(next)).y - element2.y - element2.height) < element2.height && gap > 0 && metrics[3] == 0)
                            {
                                metrics[3] = gap;
                            }
                        }
                    }
                    // Slot [4] is the vertical gap above the first type-50 element whose direct
                    // predecessor is type 49.
                    if (element.type == 50 && i > 0 && metrics[4] == 0)
                    {
                        Element element2 = element;
                        Element element3;
                        if ((element3 = (Element)entry.record.outBuffer.elementAt(i - 1)).type == 49 && metrics[4] == 0)
                        {
                            metrics[4] = element2.y - element3.y - element3.height;
                        }
                    }
                }
                layoutMetrics = metrics;
                // Only the page keyed "1" gets row alignment. The row height is the y distance
                // between the first two type-36 elements that have text in attribute 148; for rows
                // at y=40 and y=62 it is 22.
                if (url.equals("1"))
                {
                    CacheEntry page = entry;
                    ElementList elements = entry.record.outBuffer;
                    int rowHeight = 0;
                    int firstY = 0;
                    int index = 0;
                    // The scan leaves this loop once it finds a non-zero row height, or once every
                    // element has been checked; in that case the row height may still be 0.
                    while (true)
                    {
                        if (index < elements.size())
                        {
                            page.current = (Element)elements.elementAt(index);
                            if (page.current.type != 36 || !GeomUtil.hasText(page.current.getAttribute((short)148)))
                            {
                                index++;
                                continue;
                            }
                            if (firstY == 0)
                            {
                                firstY = page.current.y;
                                index++;
                                continue;
                            }
                            if (rowHeight != 0 || (rowHeight = page.current.y - firstY) == 0)
                            {
                                index++;
                                continue;
                            }
                        }
                        // page.pending and page.anchor are fields of the entry that carry state
                        // from one element to the next. For row height 22 and an element 20 high,
                        // both become 20 tall and the element's width becomes screen width minus
                        // 25.
                        for (int i3 = 0; i3 < elements.size(); ++i3)
                        {
                            page.current = (Element)elements.elementAt(i3);
                            // Each element that follows a text-bearing type-36 anchor is moved
                            // onto the anchor's row. Both are sized to the row height less 2 when
                            // taller than 19, otherwise less 1.
                            if (page.pending)
                            {
                                page.current.y = page.anchor.y;
                                page.current.height = rowHeight - ((page.current.height > 19) ? 2 : 1);
                                page.anchor.height = page.current.height;
                                page.current.width = GlobalGeom.screenWidth - page.anchor.height - 5;
                                page.pending = false;
                                elements.set(i3, page.current);
                            }
                            if (page.current.type == 36 && GeomUtil.hasText(page.current.getAttribute((short)148)))
                            {
                                page.pending = true;
                                page.anchor = page.current;
                            }
                        }
                        break;
                    }
                }
                // The entry is marked as loading before its WML cards are parsed. Downloads are
                // scheduled only when the entry is flagged deferred.
                entry.setLoading(true);
                WapPageLoader.getInstance().parseWmlCards(entry);
                if (entry.deferred)
                {
                    WapPageLoader.getInstance().scheduleDownloads(entry);
                }
            }
            catch (Exception e)
            {
                try
                {
                    if (entry != null)
                    {
                        state.release(entry, true);
                    }
                    return null;
                }
                catch (Exception e2)
                {
                    return null;
                }
            }
            catch (Throwable throwable)
            {
                try
                {
                    if (entry != null)
                    {
                        state.release(entry, true);
                    }
                }
                catch (Exception e2)
                {
                }
                throw throwable;
            }
            try
            {
                if (entry != null)
                {
                    state.release(entry, true);
                }
            }
            catch (Exception ex){}
            return null;
        }
        try
        {
            if (entry != null)
            {
                state.release(entry, true);
            }
        }
        catch (Exception ex2) {}
        return result;
    }

    /**
     * Returns false when either argument is null. It also returns false when an entry exists for
     * url but referer matches neither its page url nor its base url. Otherwise it stops the page
     * and returns true.
     */
    public final boolean updateEntry(String url, String referer)
    {
        if (url != null && referer != null)
        {
            boolean result = false;
            CacheEntry entry;
            if ((entry = state.findEntry(url)) != null)
            {
                if (referer.equalsIgnoreCase(entry.pageUrl) || referer.equalsIgnoreCase(entry.baseUrl))
                {
                    // Pending notices for the entry's tab are cancelled before the entry itself is
                    // released.
                    eventLog.pending.cancel(entry.tabId);
                    state.release(entry, true);
                }
                else
                {
                    return result;
                }
            }
            else
            {
                String referer2 = referer;
                String url2 = url;
                RequestDispatcher self = this;
                // With no entry yet, the load may still be waiting in the queue, so the pair of
                // url and referer is passed to messageQueue.cancel.
                if (url2 != null && referer2 != null)
                {
                    String[] pair;
                    (pair = new String[2])[0] = url2;
                    pair[1] = referer2;
                    self.messageQueue.cancel(pair);
                }
            }
            result = true;
            return result;
        }
        return false;
    }

    /**
     * Does nothing while AppState is disabled. If the stored request for url already targets
     * referer, the page is reloaded instead of sending a new request.
     */
    protected final void sendReferer(String url, String baseUrl, String referer, String name)
    {
        if (!AppState.enabled)
        {
            return;
        }
        HttpRequest request;
        if ((request = state.getRequest(url)) != null)
        {
            if (request.url.equals(referer))
            {
                WapPageLoader.getInstance().notifyStatus(url, baseUrl, referer, name);
                return;
            }
        }
        HttpRequest request3;
        // The request has kind 55 and its method is set by configureMethod. Unlike fetch, no
        // CacheEntry is created here; a fresh id and a timestamp are stamped directly on it.
        configureMethod(request3 = new HttpRequest(55, referer, null));
        boolean z = true;
        request3.finished = z;
        boolean z1 = false;
        request3.secure = z1;
        request3.putHeader("Referer", name);
        String message = url;
        request3.message = message;
        String contentType = GeomUtil.timestamp();
        request3.contentType = contentType;
        String key = GeomUtil.newId();
        request3.key = key;
        requestQueue.execute(request3);
    }

    public final void setHome(String url)
    {
        state.setCurrent(url);
    }

    /**
     * Does nothing for a null url. Otherwise it forgets everything kept for url, in this order:
     * the current selection, stored requests, the entry, store contents and queued network
     * requests.
     */
    public final void removeSite(String url)
    {
        if (url == null)
        {
            return;
        }
        if (url.equals(state.current))
        {
            state.setCurrent((String)null);
        }
        state.clearRequests(url);
        state.removeEntry(url);
        state.stores.remove(url);
        requestQueue.cancel(url);
    }

    public final Image getImage(String name)
    {
        return imageResources.getImage(name);
    }

    /**
     * Returns null when url is null, when nothing is stored for it, or when the stored entry has
     * no data.
     */
    public final byte[] getData(String url)
    {
        if (url != null)
        {
            ResourceEntry entry;
            if ((entry = imageResources.getEntry(url)) != null && entry.data != null)
            {
                return entry.data;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns 0 in the same cases where getData returns null; otherwise it returns the byte length
     * of the stored data.
     */
    public final long getSize(String url)
    {
        if (url != null)
        {
            long length = 0;
            ResourceEntry entry;
            if ((entry = imageResources.getEntry(url)) != null && entry.data != null)
            {
                length = entry.data.length;
            }
            return length;
        }
        return 0;
    }

    /**
     * Silently does nothing when stores is missing or the put throws.
     */
    public final void setCookieValue(String name, String value)
    {
        try
        {
            if (state.stores != null)
            {
                state.stores.put(name, value);
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Posts event 1003 for name, with value wrapped as the only element of a vector.
     */
    public final void addMessage(String name, String value)
    {
        Vector vector;
        (vector = new Vector(1)).addElement(value);
        eventLog.postEvent(1003, name, null, vector, 5);
    }

    /**
     * Handles both the msid alarm and per-page tasks. After stopTimer has set timerId to 0, a task
     * that arrives with id 0 is also taken as the msid alarm.
     */
    public final void onTimer(int id, AlarmTask task)
    {
        if (id == timerId)
        {
            // Pauses once 300000 ms (5 minutes) have passed since markTime. lastInputAt starts at
            // 0, so until markTime is first called, the first tick pauses.
            if (System.currentTimeMillis() - lastInputAt >= 300000L)
            {
                paused = true;
                stopTimer();
                return;
            }
            // While input is recent, each tick sends one msid request.
            sendMsidRequest();
            return;
        }
        // Auto-fetch tasks reload their url in the background with kind 55. The task's baseUrl
        // goes in the Referer header and its session key is the fetch key.
        if (task.autoFetch)
        {
            HttpRequest request = new HttpRequest(55, task.url, null);
            request.finished = false;
            request.putHeader("Referer", task.baseUrl);
            fetch(task.sessionKey, request, true, true);
            return;
        }
        // Other tasks only notify: event 1000 carries the session key, the tab id, and a vector
        // with the task url and base url.
        String key = task.sessionKey;
        String title = task.tabId;
        String taskUrl = task.url;
        String referer = task.baseUrl;
        Vector vector;
        (vector = new Vector(2)).addElement(taskUrl);
        vector.addElement(referer);
        eventLog.postEvent(1000, key, title, vector, 5);
    }

    /**
     * Compares the whole url of the stored request with host, ignoring case, not just the host
     * part.
     */
    public final boolean isSameHost(String url, String host)
    {
        HttpRequest request;
        if ((request = state.getRequest(url)) != null)
        {
            if (request.url.equalsIgnoreCase(host))
            {
                return true;
            }
        }
        return false;
    }

    private void startTimer()
    {
        // For intervalMinutes 15, both time arguments are 900000 ms. Values above 35791 minutes
        // overflow int.
        timerId = msids.hashCode();
        AlarmTask task;
        (task = new AlarmTask(timerId, (byte)1, intervalMinutes * 1000 * 60, intervalMinutes * 1000 * 60, -2147483647, this)).url = "";
        // Session key "0" is what stopTimer cancels by, so only one msid alarm is kept at a time.
        task.sessionKey = "0";
        state.scheduler.schedule(task);
    }

    private void stopTimer()
    {
        state.scheduler.cancel("0");
        timerId = 0;
    }

    /**
     * Cancels every timer scheduled for the session key.
     */
    public final void stopTimer(String key)
    {
        state.scheduler.cancel(key);
    }

    /**
     * Sends only when codes exist, the previous request is absent or has a responseCode other than
     * -1, and the QCookie for the server host contains "msid" in any case.
     */
    private void sendMsidRequest()
    {
        if (msids != null && msids.size() > 0)
        {
            Hashtable cookies;
            Object cookie = (cookies = CookieStore.getInstance().getCookies(new StringBuffer().append("http://").append(WebResources.getHost(GlobalConfig.serverAddress)).toString())).get("QCookie");
            HttpRequest current;
            if ((cookieRequest == null || (current = cookieRequest).responseCode != -1) && (cookie != null) && (cookie.toString().toLowerCase().indexOf("msid") >= 0))
            {
                HttpRequest request;
                (request = new HttpRequest(101, "", null)).flags = mode;
                request.codes = new short[msids.size()];
                String message = "1";
                request.message = message;

                for (int i = 0; i < msids.size(); ++i)
                {
                    // Each code is narrowed to short, so values outside the short range wrap; for
                    // example, 40000 becomes -25536.
                    request.codes[i] = (short)((Integer)msids.elementAt(i)).intValue();
                }
                cookieRequest = request;
                requestQueue.execute(cookieRequest);
            }
        }
    }

    /**
     * Replaces the code list and interval, and restarts the alarm only when the list is non-empty.
     * It then saves mode and interval, and saves the list or deletes its key when the list is
     * empty.
     */
    public final void restore(Vector ids, int interval)
    {
        intervalMinutes = interval;
        stopTimer();
        msids = ids;
        if (msids != null && msids.size() > 0)
        {
            startTimer();
        }
        RequestDispatcher self = this;
        Preferences prefs;
        (prefs = Preferences.getInstance()).putInt(65542, self.mode);
        prefs.putInt(65544, self.intervalMinutes);
        if (self.msids != null && self.msids.size() > 0)
        {
            prefs.putVector(65543, self.msids);
            return;
        }
        prefs.remove(65543);
    }

    /**
     * Does nothing unless paused. It sends one request at once and then restarts the alarm;
     * lastInputAt is not changed, so without a new markTime the next tick pauses again.
     */
    public final synchronized void resume()
    {
        if (paused)
        {
            paused = false;
            sendMsidRequest();
            restore(msids, intervalMinutes);
        }
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final void markTime()
    {
        lastInputAt = System.currentTimeMillis();
    }

    public final void saveBody(String url, String baseUrl, byte[] body, boolean z, boolean z1)
    {
        // Writes body to the file store with type 0, passing z1 as the last flag.
        imageResources.save(url, baseUrl, (short)0, body, z1);
    }

    /**
     * Same parsing as loadHomepage but without metrics, laid out in fontSize (as loadBuffer's).
     * The page is shown in browser and passed to the loader with its request. The entry is
     * released on every path.
     */
    public final void loadAndParse(String url, String baseUrl, byte[] body, byte fontSize, Browser browser)
    {
        CacheEntry entry = null;
        try
        {
            HttpRequest request = new HttpRequest(55, baseUrl, null);
            boolean z = false;
            request.secure = z;
            // Any entry already under url is dropped; the new one is not local and not buffered.
            entry = state.findEntry(url);
            CacheEntry entry2 = createEntry(entry, url, null, request);
            entry = entry2;
            entry2.local = false;
            entry.buffered = false;
            String charset = "utf-8";
            entry.charset = charset;
            entry.record = new DataRecord();
            entry.record.appendData(body);
            // fontSize is set on the entry before the parser is fed.
            entry.fontSize = fontSize;
            Parser parser;
            (parser = new Parser(entry, entry.record, false)).feed(body);
            entry.setLoading(true);
            browser.onFetched(entry.getContent());
            final WapPageLoader loader = WapPageLoader.getInstance();
            loader.cacheResponse(entry, request);
        }
        catch (Exception exception)
        {
            try
            {
                if (entry != null)
                {
                    state.release(entry, true);
                }
                return;
            }
            catch (Exception exception2)
            {
                return;
            }
        }
        catch (Throwable throwable)
        {
            try
            {
                if (entry != null)
                {
                    state.release(entry, true);
                }
            }
            catch (Exception exception2){}
            throw throwable;
        }
        try
        {
            if (entry != null)
            {
                state.release(entry, true);
            }
        }
        catch (Exception ex){}
        return;
    }

    /**
     * Returns null when hotArray is null or has fewer than 4 items. Item 1 is the HOT label's
     * link, and items from index 2 on are word/link pairs. It rebuilds record.outBuffer with the
     * block inserted after each type-30 input of format "m", and moves the later elements down.
     */
    public final Vector layoutHot(DataRecord record, Vector hotArray)
    {
        if (hotArray == null)
        {
            return null;
        }
        if (hotArray.size() < 4)
        {
            return null;
        }
        int prevOffset = layoutOffset;
        hotItems = new Vector();
        int lines = 0;
        // Works on a copy so the cursor changes to metrics[0] below do not alter the stored
        // metrics.
        int[] metrics = new int[layoutMetrics.length];
        System.arraycopy(layoutMetrics, 0, metrics, 0, layoutMetrics.length);
        int[] cursor;
        (cursor = new int[4])[3] = 5;
        cursor[2] = 8;
        cursor[1] = 0;
        cursor[0] = 0;
        ElementList myList = new ElementList();
        int markerIndex = -1;
        int inserted = 0;
        int index = 0;
        while (index < record.outBuffer.size())
        {

            // Removes the previous block, which starts at the first HOT link. The later elements
            // move up by the old layoutOffset and the record height shrinks by the same amount.
            if (!(record.outBuffer.elementAt(index) instanceof LinkElement) || !((LinkElement) record.outBuffer.elementAt(index)).group.equalsIgnoreCase("HOT"))
            {
                index++;
                continue;
            }
            for (int removed = 0; removed < AppState.hotItemCount; removed++)
            {
                record.outBuffer.remove(index);
            }
            if (AppState.hotItemCount > 0)
            {
                // AppState.hotItemCount elements plus one more are removed, starting from that
                // first HOT link.
                record.outBuffer.remove(index);
                for (int j = index; j < record.outBuffer.size(); j++)
                {
                    shiftItem(
                            (Element)record.outBuffer.elementAt(j), -layoutOffset
                    );
                }
                record.height -= layoutOffset;
            }
            break;
        }
        int count = record.outBuffer.size();
        for (int pos = 0; pos < count; pos++)
        {
            final Element element;
            InputElement input;
            // Only a type-30 element is cast to InputElement, and only format "m" (any case) gets
            // the block.
            if ((element = (Element)record.outBuffer.elementAt(pos)).type == 30 && (input = (InputElement)element).format.equalsIgnoreCase("m"))
            {
                markerIndex = pos;
                myList.insert(pos + inserted++, element);
                // For metrics[1]=12 and metrics[2]=2, the block top is 16 below the input, the
                // marker is 24+16=40 high, and layoutOffset becomes 40+8=48.
                int top = element.y + element.height + (metrics[2] << 3);
                Element marker;
                layoutOffset = (marker = createLinkItem("HOT", record, "", "", 0, top, GlobalGeom.contentWidth, (metrics[1] << 1) + (metrics[2] << 3))).height + (metrics[2] << 2);
                // The marker keeps group HOT but gets type 28673, so it begins the block that the
                // next call removes.
                marker.type = 28673;
                myList.insert(pos + inserted++, marker);
                Image image;
                try
                {
                    // The icon is used when /hot.png loads; otherwise a text link reading HOT
                    // takes its place. Either one pushes metrics[0] right by its width plus the
                    // 8-pixel gap.
                    image = Image.createImage("/hot.png");
                }
                catch (IOException ex)
                {
                    image = null;
                }
                LinkElement hotLink;
                if (image != null)
                {
                    String href = new StringBuffer().append(hotArray.elementAt(1)).append("").toString();
                    int left = metrics[0];
                    int imageTop = top + (metrics[2] << 1);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int imageWidth = width;
                    int imageY = imageTop;
                    int imageX = left;
                    String link = href;
                    String src = "/hot.png";
                    DataRecord buffer = record;
                    Hashtable attrs;
                    (attrs = new Hashtable()).put("148", src);
                    attrs.put("110", link);
                    attrs.put("12", "2");

                    Element imageItem;
                    (imageItem = new LinkElement(buffer, LinkElement.parseAttributes(attrs))).type = 36;
                    imageItem.selectable = false;
                    imageItem.x = imageX;
                    imageItem.y = imageY;
                    imageItem.height = height;
                    imageItem.width = imageWidth;
                    hotLink = (LinkElement)imageItem;
                    metrics[0] += (image.getWidth() + cursor[2]);
                }
                else
                {
                    hotLink = createLinkItem("HOT", record, "HOT", new StringBuffer().append(hotArray.elementAt(1)).append("").toString(), metrics[0], top + (metrics[2] << 1), AppState.getFont(AppState.defaultFontSize).stringWidth("HOT"), metrics[1]);
                    metrics[0] += (AppState.getFont(AppState.defaultFontSize).stringWidth("HOT") + cursor[2]);
                }
                myList.insert(pos + inserted++, hotLink);
                hotItems.addElement(hotLink);
                // GlobalGeom.hotIndex keeps its place across calls, so each call continues through
                // the word pairs where the last one stopped. An index past the end starts over at
                // 2.
                if (GlobalGeom.hotIndex + 1 >= hotArray.size())
                {
                    GlobalGeom.hotIndex = 2;
                }
                int hotPos = GlobalGeom.hotIndex;
                int roundStart = -1;
                while (hotPos < hotArray.size() + 2)
                {
                    // Wraps back to the first pair once the index reaches the end of hotArray. A
                    // whole round that placed no word (all words empty) ends the block.
                    if (GlobalGeom.hotIndex + 1 >= hotArray.size())
                    {
                        if (roundStart == hotItems.size())
                        {
                            break;
                        }
                        roundStart = hotItems.size();
                        GlobalGeom.hotIndex = 2;
                        hotPos = 2;
                    }
                    String word;
                    if (!(word = (String)hotArray.elementAt(hotPos)).equals(""))
                    {
                        int stringWidth;
                        // First case: the word fits in the space left on this row and is no wider
                        // than contentWidth minus 6. It is placed at the row's x cursor, and the
                        // cursor grows by the word width plus 8.
                        if ((stringWidth = AppState.getFont(AppState.defaultFontSize).stringWidth(word)) <= GlobalGeom.contentWidth - 6 && GlobalGeom.contentWidth - cursor[0] - cursor[1] - metrics[0] - cursor[3] >= stringWidth)
                        {
                            LinkElement link = createLinkItem("HOT", record, new StringBuffer().append(hotArray.elementAt(hotPos)).append("").toString(), new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0] + cursor[0] + cursor[1], top + (metrics[2] << 1), stringWidth, metrics[1]);
                            cursor[0] += cursor[2];
                            cursor[1] += stringWidth;
                            lastItem = link;
                            myList.insert(pos + inserted++, link);
                            hotItems.addElement(link);
                        }
                        else if (GlobalGeom.contentWidth - cursor[0] - cursor[1] - cursor[3] - metrics[0] <= 0)
                        {
                            // Second case: the row is already full. Counting a new row stops the
                            // block at the second one. A word that fits a fresh row starts it one
                            // line height plus one gap lower; otherwise the word is skipped.
                            if (++lines >= 2)
                            {
                                break;
                            }
                            if (stringWidth <= GlobalGeom.contentWidth - metrics[0] - 6)
                            {
                                cursor[0] = cursor[1] = 0;
                                top += metrics[1] + metrics[2];
                                LinkElement link = createLinkItem("HOT", record, new StringBuffer().append(hotArray.elementAt(hotPos)).append("").toString(), new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0] + cursor[0] + cursor[1], top + (metrics[2] << 1), stringWidth, metrics[1]);
                                cursor[0] += cursor[2];
                                cursor[1] += stringWidth;
                                lastItem = link;
                                myList.insert(pos + inserted++, link);
                                hotItems.addElement(link);
                            }
                        }
                        else {
                            try
                            {
                                String[] parts;
                                // Third case: part of the row is free but the word is too wide.
                                // splitText cuts it at a space into a head that fits and a tail
                                // for the next row.
                                String head = (parts = splitText(word, GlobalGeom.contentWidth - cursor[0] - cursor[1] - cursor[3] - metrics[0], AppState.getFont(AppState.defaultFontSize), GlobalGeom.charWidth()))[0];
                                String tail = parts[1];
                                // A tail wider than a fresh row is cut at the first prefix that
                                // would not leave room for "... ", and "..." is appended.
                                if (AppState.getFont(AppState.defaultFontSize).stringWidth(tail) > GlobalGeom.contentWidth - metrics[0] - 6)
                                {
                                    for (int len = 0; len < tail.length(); ++len)
                                    {
                                        String prefix = tail.substring(0, len);
                                        if (AppState.getFont(AppState.defaultFontSize).stringWidth(prefix) > GlobalGeom.contentWidth - metrics[0] - 6 - AppState.getFont(AppState.defaultFontSize).stringWidth("... "))
                                        {
                                            String shortened;
                                            tail = (shortened = new StringBuffer().append(prefix).append("...").toString());
                                            break;

                                        }
                                    }
                                }
                                if (++lines >= 2)
                                {
                                    break;
                                }
                                Element item;
                                if (!head.equals(""))
                                {
                                    // The outer item spans both rows, and its parts are the head
                                    // on this row and the tail at the start of the next row; both
                                    // carry the same link.
                                    item = createLinkItem("HOT", record, new StringBuffer().append(hotArray.elementAt(hotPos)).append("").toString(), new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0], top + (metrics[2] * 3), GlobalGeom.contentWidth - metrics[0] - cursor[3], (metrics[1] << 1) + metrics[2]);
                                    LinkElement link = createLinkItem("HOT", record, head, new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0] + cursor[0] + cursor[1], top + (metrics[2] << 1), AppState.getFont(AppState.defaultFontSize).stringWidth(head), metrics[1]);
                                    Element[] pieces;
                                    (pieces = new Element[2])[0] = link;
                                    top += metrics[1] + metrics[2];
                                    pieces[1] = createLinkItem("HOT", record, tail, new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0], top + (metrics[2] << 1), AppState.getFont(AppState.defaultFontSize).stringWidth(tail), metrics[1]);
                                    item.parts = pieces;
                                }
                                else
                                {
                                    // With an empty head, the whole tail goes alone onto the next
                                    // row.
                                    top += metrics[1] + metrics[2];
                                    item = createLinkItem("HOT", record, new StringBuffer().append(tail).append("").toString(), new StringBuffer().append(hotArray.elementAt(hotPos + 1)).append("").toString(), metrics[0], top + (metrics[2] << 1), AppState.getFont(AppState.defaultFontSize).stringWidth(tail), metrics[1]);
                                }
                                // The tail now starts the row, so the cursor becomes one gap plus
                                // the tail width.
                                cursor[0] = cursor[2];
                                cursor[1] = AppState.getFont(AppState.defaultFontSize).stringWidth(tail);
                                lastItem = item;
                                myList.insert(pos + inserted++, item);
                                hotItems.addElement(item);
                            }
                            catch (Exception ex){}
                        }
                    }
                    hotPos += 2;
                    GlobalGeom.hotIndex += 2;
                }
            }
            // Elements after the input move down by layoutOffset. The input itself was already
            // inserted above, so it is not inserted again.
            if (markerIndex >= 0 && pos > markerIndex)
            {
                shiftItem(element, layoutOffset);
                lastItem = element;
                myList.insert(pos + inserted, element);
            }
            else if (pos != markerIndex)
            {
                lastItem = element;
                myList.insert(pos + inserted, element);
            }
        }
        // layoutOffset keeps its previous value when no "m" input was found. The record grows by
        // it, and layoutShift records its change from the last call.
        record.height += layoutOffset;
        layoutShift = layoutOffset - prevOffset;
        record.outBuffer = myList;
        return hotItems;
    }

    /**
     * Moves the element and, recursively, all of its parts by offset; a null element is ignored.
     */
    private void shiftItem(Element element, int offset)
    {
        if (element == null)
        {
            return;
        }
        element.y += offset;
        if (element.parts != null)
        {
            for (int i = 0; i < element.parts.length; ++i)
            {
                shiftItem(element.parts[i], offset);
            }
        }
    }

    /**
     * Builds an underlined, unselectable type-49 text link in group key. Attribute 155 holds the
     * text and 110 the href; type 49 is also the type loadHomepage measures line height from.
     */
    private static LinkElement createLinkItem(String key, DataRecord record, String text, String href, int x, int y, int width, int height)
    {
        Hashtable attrs;
        (attrs = new Hashtable()).put("155", text);
        attrs.put("110", href);
        attrs.put("12", "2");
        attrs.put("151", "underline");
        LinkElement link;
        (link = new LinkElement(record, LinkElement.parseAttributes(attrs))).group = key;
        link.type = 49;
        link.selectable = false;
        link.x = x;
        link.y = y;
        link.height = height;
        link.width = width;
        return link;
    }

    // Splits text into the part that fits the given width (cut at a space) and the trimmed rest.
    private static String[] splitText(String text, int width, Font font, byte charWidth)
    {
        String[] parts = new String[2];
        int guess;
        // The first guess is the number of characters that fit at the average char width, less
        // one. A charWidth of 0 throws ArithmeticException, which layoutHot's catch absorbs.
        if ((guess = width / charWidth - 1) < 0)
        {
            guess = 0;
        }
        int length = text.length();
        char[] chars = text.toCharArray();
        int charsWidth = font.charsWidth(chars, 0, guess);
        int end = guess - 1;
        // Grows end one character at a time until chars 0..end are wider than width, so end ends
        // at the first character that does not fit.
        while (charsWidth <= width)
        {
            if (end < length - 1)
            {
                charsWidth = font.charsWidth(chars, 0, ++end + 1);
            }
        }
        // When the whole text is too wide, end moves back to the nearest space or to 0. For "big
        // red car" with room for 8 characters, end goes from 'c' to the space before it, giving
        // "big red" and "car".
        if (font.charsWidth(chars, 0, chars.length) > width && chars[end] != ' ')
        {
            for (; end != 0 && chars[end] != ' '; --end)
            {
            }
        }
        parts[0] = text.substring(0, end);
        // A cut at 0 gives an empty head, and the whole trimmed text becomes the tail.
        if (end <= 0)
        {
            parts[0] = "";
        }
        parts[1] = text.substring(end);
        parts[1] = parts[1].trim();
        return parts;
    }
}
