/*
 * Turns finished and in-progress HTTP responses into page-loading work and notifier events for WML
 * pages. handleResponse is the entry point. It branches on the request's getTimeout value, feeds
 * page bytes to one shared Parser under a lock, and walks the parsed elements for timer,
 * navigation and title data. It then schedules follow-up fetches and refresh timers through the
 * dispatcher and the scheduler. dispatchEvent and dispatchEventMessage remap request events before
 * forwarding them. Entries, the request table and the stores live in the AppState singleton, and
 * one lazily created instance holds the expiry deadline.
 */
package unnamed;

import java.util.Vector;

public final class WapPageLoader
{
  /**
   * Computed once, when the class loads, with integer arithmetic. For example, a baseTimeout of
   * 20000 gives 25000 ms; later changes to baseTimeout are not picked up.
   */
  private static long timeoutMillis = GlobalConfig.baseTimeout * 5 / 4;
  /**
   * Guards loader, which storeContent replaces and feeds. Every caller of the singleton shares
   * this one parser.
   */
  private final Object lock = new Object();
  /**
   * The parser currently fed by storeContent. It stays null until the first page body arrives, and
   * after that it is reused unless resumeDownloads asks for a fresh one.
   */
  private Parser loader;
  private AppState manager;
  private RequestDispatcher dispatcher;
  private Scheduler scheduler;
  private EventLog notifier;
  private WebResources urlStore;
  private WebResources fileStore;
  /**
   * Absolute deadline in epoch milliseconds, set to now plus timeoutMillis and read through
   * getExpiryTime.
   */
  private long expiryTime;
  private static WapPageLoader instance; 

  /**
   * Takes every collaborator from the AppState and RequestDispatcher singletons, so both must be
   * obtainable before the first getInstance call. The expiry window starts counting at
   * construction.
   */
  protected WapPageLoader()
  {
    this.manager = AppState.getInstance();
    this.fileStore = this.manager.stores.fileStore;
    this.urlStore = this.manager.stores.urlStore;
    this.scheduler = this.manager.scheduler;
    this.notifier = this.manager.notifier;
    this.dispatcher = RequestDispatcher.getInstance();
    this.expiryTime = (System.currentTimeMillis() + timeoutMillis);
  }
 
  /**
   * Creates the instance on first use and returns that same object on every later call.
   */
  protected static WapPageLoader getInstance()
  {
    if (instance == null)
      instance = new WapPageLoader();
    return instance;
  }

  /**
   * Pushes the deadline forward. For example, with timeoutMillis of 25000 a call at time T sets
   * expiryTime to T+25000.
   */
  public final void refreshExpiry()
  {
    this.expiryTime = (System.currentTimeMillis() + timeoutMillis);
  }

  public final void keepAlive()
  {
    refreshExpiry();
  }

  /**
   * The getTimeout value selects the handling. Finished requests are stored or queued and then
   * discarded, 101 carries quota data, and for the rest the page's CacheEntry is fed, parsed and
   * scheduled. resumeDownloads makes storeContent start a new parser, and onLoad marks the body as
   * complete. The finally block posts page-cancel events, releases the entry when releaseEntry was
   * set, and posts 5009 unless a branch cleared sendDoneEvent.
   */
  public final void handleResponse(HttpRequest request, boolean resumeDownloads, boolean onLoad)
  {
    boolean releaseEntry = false;
    String requestMsg = null;
    CacheEntry entry = null;

    // cleared once the response has been fully handled; otherwise the 5009 event is posted
    boolean sendDoneEvent = true;
    if (request == null)
    {
      try
      {
        if (request != null)
          this.notifier.postEvent(5009, null, request.getKey(), "", 5);
      }
      catch (Exception ex)
      {
      }
      return;
    }
    else
    {
      try
      {
        // Captured before any branch so the finally block can still post 5009 with this message if
        // a later step throws.
        requestMsg = request.getMessage();

        if (request.isFinished())
        {
          if (request.getTimeout() == 55)
          {
            // For kind 55 the finished request is kept in the manager under its message, and its
            // URL and Referer are reported as event 801.
            this.manager.storeRequest(request.getMessage(), request);

            String referer = request.getHeader("Referer");
            notifyStatus(request.getMessage(), request.getKey(), request.getUrl(), referer);
          }
          else if (request.getTimeout() == 52)
          {
            // queue the request under its message key
            String queueKey = request.getMessage();
            if (queueKey != null)
            {
              // requestLock serialises access to requestTable. A key seen for the first time gets
              // a new Vector, and requests sharing a message accumulate in arrival order.
              synchronized (this.manager.requestLock)
              {
                Vector queued;
                if (this.manager.requestTable.containsKey(queueKey))
                  queued = (Vector)this.manager.requestTable.get(queueKey);
                else
                  queued = new Vector();
                queued.addElement(request);
                this.manager.requestTable.put(queueKey, queued);
              }
            }
          }

          // Every finished request is dropped from the manager here. This return and the early
          // returns below leave sendDoneEvent true, so the finally block still posts 5009 for
          // them.
          this.manager.discard(request.getKey());
          return;
        }
        else if (request.getTimeout() == 101)
        {
          // Quota responses need no CacheEntry, and the finally block still posts 5009 for them.
          handleQuotaInfo(request);
          return;
        }
        else
        {
          entry = this.manager.getEntry(request.getKey());

          // A response whose page entry is already gone has nothing to update, so only its manager
          // record is dropped.
          if (entry == null)
          {
            this.manager.discard(request.getKey());
            return;
          }
          else
          {
            HttpRequest mainRequest;
            if (onLoad)
              mainRequest = this.manager.findRequest(request.getContentType());
            else {
              mainRequest = this.manager.findRequest(request.getContentType());
            }
            // Kinds 55, 56 and 57 need the request found by content type to still be registered;
            // without it the response is ignored, and 5009 is posted.
            if ((mainRequest == null) && ((request.getTimeout() == 55) || (request.getTimeout() == 56) || (request.getTimeout() == 57)))
            {
              return;
            }
            else
            {
              // The entry takes over the request's stream before any branch, so every later
              // handling step reads the same stream.
              entry.stream = request.stream;
              if (request.getTimeout() == 55)
              {
                // A stopped entry skips the whole body-handling block, and only the release logic
                // further down runs for it.
                if (!entry.stopped)
                {
                  entry.setBaseUrl(request.getBaseUrl());
                  entry.fontSize = request.priority;
                  int responseLength = 0;
                  // The request body is preferred, and response data is the fallback.
                  // responseLength stays 0 when both are null.
                  byte[] responseBody;
                  if (request.getBody() != null)
                    responseBody = request.getBody();
                  else {
                    responseBody = request.getResponseData();
                  }
                  if (responseBody != null)
                    responseLength = responseBody.length;
                  // The page's HTTP Content-Type gives the charset the parser reads the bytes in.
                  if (entry.charset == null)
                    entry.charset = getParameter(request.getHeader("Content-Type"), "charset");
                  storeContent(entry, responseBody, resumeDownloads, onLoad);

                  if (entry.complete)
                  {
                    // Once complete, a non-cancelled entry reports its size in kilobytes with
                    // integer division; for example, 5000 bytes gives "4".
                    entry.finish();

                    if (!entry.cancelled)
                    {
                      Vector progressData = new Vector(1);
                      progressData.addElement(String.valueOf(request.getContentLength() / 1024L));
                      this.notifier.postQueued(512, request.getMessage(), request.getKey(), progressData, 5);
                    }
                  }
                  
                  if (entry != null)
                    if (entry.stopped);
                    else
                    {
                      if (onLoad)
                      {
                        this.notifier.postQueued(514, entry.sessionKey, entry.tabId, null, 5);

                        // With onLoad set, an empty parse output turns into the error page with
                        // code 5008. A cancelled entry is marked loading before it is parsed.
                        if ((entry.record == null) || (entry.record.outBuffer == null) || (entry.record.outBuffer.size() <= 0))
                        {
                          showErrorPage(entry, 5008);
                        }
                        else if (entry.cancelled)
                        {
                          entry.setLoading(true);
                          parseWmlCards(entry);
                        }
                        else
                        {
                          parseWmlCards(entry);
                        }
                      }  else if (responseLength > 0)
                      {
                        // Partial responses are parsed only when they carried bytes.
                        parseWmlCards(entry); }
                    }
                  if ((DebugConfig.verbose) && (!entry.cancelled) && (onLoad) && (!request.isConnected()))
                  {
                    this.notifier.postQueued(515, entry.sessionKey, entry.tabId, null, 5);
                  }

                  // Only responses with bytes reach the URL cache, which stores the accumulated
                  // record data.
                  if (responseLength > 0)
                  {
                    cacheResponse(entry, request);
                  }
                }
              }
              else if (request.getTimeout() == 52)
              {
                // Kind 52 saves the bytes into fileStore under a key built from the session and
                // the page URL, with no body part.
                String urlKey = CacheEntry.buildKey(entry.sessionKey, entry.pageUrl, null);
                String resolvedUrl = request.getBaseUrl();
                byte[] content = request.getResponseData();

                short wImgCacheFNV = 0;
                // A non-numeric header makes parseShort throw into the outer catch. That catch
                // acts only for kind 55, so the file is not saved and 5009 is still posted.
                String isWImgCache = request.getHeader("wImgCacheFNV");
                if ((isWImgCache != null) && (isWImgCache.length() > 0)) {
                  wImgCacheFNV = Short.parseShort(isWImgCache);
                }
                this.fileStore.save(urlKey, resolvedUrl, wImgCacheFNV, content, entry.sessionKey.equals("1"));
                // count counts saved resources for this entry, and both progress slots carry that
                // same value.
                entry.count += 1;
                if (DebugConfig.verbose)
                {
                  Vector progressData = new Vector(2);
                  progressData.addElement(String.valueOf(entry.count));
                  progressData.addElement(String.valueOf(entry.count));
                  this.notifier.postQueued(516, entry.sessionKey, entry.tabId, progressData, 5);
                }

                Vector writeProgress = new Vector(3);
                writeProgress.addElement(request.getBaseUrl());
                writeProgress.addElement(String.valueOf(entry.count));
                writeProgress.addElement(String.valueOf(entry.count));
                this.notifier.postEvent(101, entry.sessionKey, entry.tabId, writeProgress, 5);
              }
              else
              {
                if (request.getTimeout() == 54)
                {
                  // Kind 54 marks the entry loading and releasing, reports the URL, the file name
                  // taken from the URL and Content-Disposition, the FileSIZE header and the
                  // Referer, then returns. The finally block then posts the cancel event, releases
                  // the entry and posts 5009.
                  releaseEntry = true;
                  entry.setLoading(true);

                  String url = request.getBaseUrl();
                  String disposition = request.getHeader("Content-Disposition");
                  String parsedFileName = ByteUtils.parseFileName(url, disposition);
                    String fileSize = request.getHeader("FileSIZE");

                    String referer = request.getHeader("Referer");
                  reportConnectionInfo(requestMsg, request.getKey(), url, parsedFileName, fileSize, referer);
                  return;
                }
                if (request.getTimeout() == 56)
                {
                  reportLoadStart(entry, request, onLoad);
                  // Kinds 56 and 57 report their own progress events, so the 5009 completion event
                  // is suppressed for them.
                  sendDoneEvent = false;
                  return;
                }
                if (request.getTimeout() == 57)
                {
                  reportLoadProgress(entry, request, onLoad);
                  sendDoneEvent = false;
                  return;
                }
              }

              // Reached by kinds 55 and 52 and by any other kind. A stopped entry is always
              // released in the finally block.
              if (entry.stopped)
              {
                releaseEntry = true;
              }

              // A still-connected request with onLoad set counts as loading.
              if ((request.isConnected()) && (onLoad))
              {
                entry.setLoading(true);
                if (DebugConfig.verbose)
                {
                  Vector progressData = new Vector(2);
                  progressData.addElement(String.valueOf(entry.count));
                  progressData.addElement(String.valueOf(entry.count));
                  this.notifier.postQueued(517, entry.sessionKey, entry.tabId, progressData, 5);
                }

              }

              // A loading entry is released after this block. If it is not stopped, its pending
              // redirect is sent once (the field is cleared), and its pending actions and headers
              // are scheduled.
              if (entry.isLoading())
              {
                releaseEntry = true;
                if ((entry.stopped == true));
                else
                {
                  if ((entry.redirectUrl != null) && (entry.cancelled == false))
                  {
                    String url = entry.redirectUrl;
                    this.dispatcher.sendReferer(entry.sessionKey, entry.tabId, url, entry.baseUrl);
                    entry.redirectUrl = null;
                  }

                  boolean needsScheduling = scheduleDownloads(entry);
                  // When no fetch or urgent timer was started, event 1005 carries the page title
                  // and URL.
                  if (!needsScheduling)
                  {
                    Vector autoCloseData = new Vector(2);
                    autoCloseData.addElement(entry.title);
                    autoCloseData.addElement(entry.pageUrl);
                    this.notifier.postEvent(1005, requestMsg, request.getKey(), autoCloseData, 5);
                  }
                }
              }
              // Clearing the flag only here means a failure anywhere above leaves it set, so the
              // finally block posts 5009.
              sendDoneEvent = false;
            }
          }
        }
      }
      catch (Exception ex) {
        // Only kind 55 failures replace the page with error page 5009. Failures of other kinds
        // fall through to the finally block with no page change.
        if ((request != null) && (request.getTimeout() == 55))
        {
          releaseEntry = true;
          showErrorPage(entry, 5009);
        }
      }
      catch (OutOfMemoryError err) {
        releaseEntry = true;
        // After an out-of-memory error the entry is released and memory is trimmed. The finally
        // block still runs after this.
        Environment.getInstance().trimMemory(2, true);
      }
      finally {
        try {
          if (entry != null)
          {
            // Any entry still marked loading gets event 518 here. This includes entries that a
            // branch above had just marked loading.
            if (entry.isLoading())
            {
              reportPageCancel(entry);
            }

            if (releaseEntry)
            {
              // The release flag follows entry.stopped, matching the release made for stopped
              // entries in dispatchEventMessage.
              if (entry.stopped)
                this.manager.release(entry, true);
              else
                this.manager.release(entry, false);
            }
          }
               
          if (sendDoneEvent && (request != null))
            this.notifier.postEvent(5009, requestMsg, request.getKey(), "", 5);
        }
        catch (Exception ex) {
        }
      }
      
   }

    try
    {
      // Pauses 5 ms after paths that fall out of the else block. Paths that return inside it skip
      // this pause.
      Thread.sleep(5L);
    }
    catch (InterruptedException ex) {
    }
  }

  /**
   * Posts 712 with total and content length in kilobytes, plus 713 when onLoad is set, then posts
   * 105 carrying a Response built from the request. Stopped entries post nothing.
   */
  private void reportLoadProgress(CacheEntry entry, HttpRequest request, boolean onLoad)
  {
    if (entry.stopped) {
      return;
    }
    Vector progressData = new Vector(2);
    progressData.addElement(String.valueOf(request.totalLength / 1024L));
    progressData.addElement(String.valueOf(request.contentLength / 1024L));
    this.notifier.postQueued(712, entry.sessionKey, entry.tabId, progressData, 5);

    if (onLoad)
    {
      entry.setLoading(true);
      this.notifier.postQueued(713, entry.sessionKey, entry.tabId, progressData, 5);
    }

    Response response = new Response();
    response.content = request.response;
    response.complete = onLoad;
    response.contentType = request.contentType;
    Vector startData = new Vector(3);
    startData.addElement(response);
    this.notifier.postEvent(105, entry.sessionKey, entry.tabId, startData, 5);
  }

  /**
   * Mirrors reportLoadProgress with codes 602, 603 and 102. complete on the Response is set from
   * onLoad.
   */
  private void reportLoadStart(CacheEntry entry, HttpRequest request, boolean onLoad)
  {
    if (entry.stopped) {
      return;
    }

    Vector lengthData = new Vector(2);
    lengthData.addElement(String.valueOf(request.totalLength / 1024L));
    lengthData.addElement(String.valueOf(request.contentLength / 1024L));
    this.notifier.postQueued(602, entry.sessionKey, entry.tabId, lengthData, 5);

    if (onLoad)
    {
      entry.setLoading(true);
      this.notifier.postQueued(603, entry.sessionKey, entry.tabId, lengthData, 5);
    }

    Response response = new Response();
    response.content = request.response;
    response.complete = onLoad;
    response.contentType = request.contentType;
    Vector msgData = new Vector(3);
    msgData.addElement(response);
    this.notifier.postEvent(102, entry.sessionKey, entry.tabId, msgData, 5);
  }

  /**
   * The remapping is 5003 ignored, 5000 becomes 511 and 5002 becomes 512 (kind 55 only), and 5001
   * becomes 701. Other codes pass unchanged. Nothing is posted when the request, its content-type
   * parent or its entry is missing, or when the entry is stopped.
   */
  public final void dispatchEvent(int eventId, HttpRequest request, Vector data)
  {
    if (request == null) {
      return;
    }
    HttpRequest parent = this.manager.findRequest(request.contentType);
    if (parent == null)
    {
      return;
    }
    
    CacheEntry entry = this.manager.getEntry(request.key);

    if (entry == null)
      return;
    int timeout = request.timeout;
    switch (eventId)
    {
    case 5003:
      return;
    case 5000:
      if (timeout == 55)
        eventId = 511;
      else
        return;
      break;
    case 5001:
      eventId = 701;
      break;
    case 5002:
      if (timeout == 55)
        eventId = 512;
      else {
        return;
      }

    }

    if (entry.stopped)
    {
      return;
    }
    this.notifier.postQueued(eventId, request.message, request.key, data, 5);
  }

  /**
   * Codes 6000 to 6005 collapse to 5001 before posting. For kind 55 the error page shows
   * responseCode when it is zero or more, and otherwise the remapped code. Kinds 55, 56 and 57 and
   * dirty entries are then released with the stopped flag set.
   */
  public final void dispatchEventMessage(int eventId, HttpRequest request, String msg)
  {
    if (request == null)
      return;
    HttpRequest parent = this.manager.findRequest(request.contentType);
    if (parent == null)
    {
      return;
    }
    CacheEntry entry = this.manager.getEntry(request.key);

    if (entry == null)
      return;
    switch (eventId)
    {
    case 6000:
    case 6001:
    case 6002:
    case 6003:
    case 6004:
    case 6005:
      eventId = 5001;
    }

    int timeout = request.timeout;
    switch (timeout)
    {
    case 55:
      showErrorPage(entry, request.responseCode >= 0 ? request.responseCode : eventId);
    }

    this.notifier.postEvent(eventId, request.message, request.key, msg, 5);

    if (entry.dirty)
    {
      reportPageCancel(entry);
    }

    if ((timeout == 55) || (timeout == 56) || (timeout == 57) || (entry.dirty))
    {
      this.manager.release(entry, true);
    }
  }

  /**
   * Records the page in urlStore, skipping cancelled entries. The key includes the request body
   * only when baseUrl equals the URL ignoring case. A new ResourceEntry of type 1 is stored, while
   * an existing one has its font size and data replaced in place.
   */
  protected final void cacheResponse(CacheEntry entry, HttpRequest request)
  {
    if (entry.cancelled) {
      return;
    }

    // Entries flagged needsReferer save this response's Referer header for their session before
    // caching.
    if (entry.needsReferer)
    {
      String referer = request.getHeader("Referer");
      this.manager.stores.setReferer(entry.sessionKey, referer);
    }

    String sessionKey = entry.sessionKey;
    String baseUrl = request.baseUrl;
    byte[] pageBin = null;

    if (request.baseUrl.equalsIgnoreCase(request.url))
    {
      pageBin = request.body;
    }

    String urlKey = CacheEntry.buildKey(sessionKey, baseUrl, pageBin);
    byte[] data = null;

    if (entry.record != null)
    {
      data = entry.record.data;
    }

    ResourceEntry resource = this.urlStore.find(urlKey);

    if (resource == null)
    {
      resource = new ResourceEntry((byte)1, entry.sessionKey, urlKey, request.baseUrl, data);
      resource.fontSize = request.priority;
      this.urlStore.store(resource, entry.sessionKey.equals("1"));
    }
    else
    {
      resource.fontSize = request.priority;
      resource.data = data;
    }
  }

  /**
   * Runs under lock because loader is shared. The record accumulates every chunk, and the parser
   * is fed the whole record each time. When onLoad is set the entry is marked complete and a base
   * URL reported by the parser becomes redirectUrl. The parser's done flag and position are then
   * reset to the start.
   */
  private void storeContent(CacheEntry entry, byte[] content, boolean moreData, boolean onLoad)
  {
    synchronized (this.lock)
    {
      if ((this.loader == null) || (moreData))
      {
        if (entry.record == null)
        {
          entry.record = new DataRecord();
        }

        this.loader = new Parser(entry, entry.record, this.manager.parserConfig);
      }

      entry.record.appendData(content);
      this.loader.feed(entry.record.data);

      if (onLoad)
      {
        entry.complete = true;
        if (this.loader.baseUrl != null)
        {
          String baseUrl = this.loader.baseUrl;
          entry.redirectUrl = WebResources.resolveUrl(baseUrl, entry.pageUrl);
        }
      }

      if (onLoad)
      {
        entry.complete = true;
        this.loader.done = false;
        this.loader.pos = 0;
      }
    }
  }

  /**
   * reqUrl receives the request key and created receives the Referer header. The event carries
   * four elements in order: URL, file name, size header and referer.
   */
  private void reportConnectionInfo(String reqMsg, String reqUrl, String resolvedUrl, String fileName, String fileSize, String created)
  {
    Vector startData = new Vector(2);
    startData.addElement(resolvedUrl);
    startData.addElement(fileName);
    startData.addElement(fileSize);
    startData.addElement(created);

    this.notifier.postEvent(1004, reqMsg, reqUrl, startData, 5);
  }

  /**
   * Only complete entries are scanned, but event 104 with the page key is posted for any entry
   * that is not stopped. Elements of type 8 are matched on their attribute-12 value, and the
   * matches add pending actions, set the title or set the delay.
   */
  protected final void parseWmlCards(CacheEntry entry)
  {
    if (entry.stopped) {
      return;
    }
    if (entry.complete)
    {
      if ((entry != null) && (entry.record != null) && (entry.record.outBuffer != null))
      {
        for (int i = 0; i < entry.record.outBuffer.size(); i++)
        {
          Element ce = (Element)entry.record.outBuffer.elementAt(i);

          int type = ce.getIntAttribute((short)12);
          switch (ce.type)
          {
          case 8:
            if (type == 100)
            {
              String event = ce.getAttribute((short)157);
              if (event == null) {
                break;
              }
              // Event names are matched case-insensitively after trimming and map ontimer to 1,
              // onenterforward to 2 and onenterbackward to 3. Any other name adds nothing.
              byte eventId = 0;
              String tmpEvent = event.trim();
              if (tmpEvent.equalsIgnoreCase("ontimer"))
                eventId = 1;
              else if (tmpEvent.equalsIgnoreCase("onenterforward"))
                eventId = 2;
              else if (tmpEvent.equalsIgnoreCase("onenterbackward"))
                eventId = 3;
              else
                break;
              int pageIndex = ce.getIntAttribute((short)201);

              // Integer.MIN_VALUE means the attribute is absent. The first FormAction whose id
              // matches ends the search, and it adds an action only if it has a value.
              if ((pageIndex == -2147483648) || (entry.record.inBuffer == null))
              {
                break;
              }
              for (int j = 0; j < entry.record.inBuffer.size(); j++)
              {
                FormAction action = (FormAction)entry.record.inBuffer.elementAt(j);
                if (pageIndex != action.id)
                  continue;
                if (action.value != null)
                {
                  PendingAction pa = new PendingAction(eventId, action.value);
                  entry.pendingActions.addElement(pa);
                }
                break;
              }
            }
            else if (type == 95)
            {
              String value = ce.getAttribute((short)156);

              // An existing non-empty title is kept, so the first element that sets one wins.
              if ((entry.title == null) || (entry.title.length() == 0))
              {
                entry.setTitle(value);
              }

              value = ce.getAttribute((short)184);
              if (value != null)
              {
                PendingAction pa = new PendingAction((byte)1, value);
                entry.pendingActions.addElement(pa);
              }

              value = ce.getAttribute((short)198);
              if (value != null)
              {
                PendingAction pa = new PendingAction((byte)2, value);
                entry.pendingActions.addElement(pa);
              }

              value = ce.getAttribute((short)197);
              if (value != null)
              {
                PendingAction pa = new PendingAction((byte)3, value);
                entry.pendingActions.addElement(pa);
              }
            }
            else
            {
              if (type != 103)
                break;
              // A non-numeric value throws out of this method into the caller's catch.
              entry.delay = Integer.parseInt(ce.getAttribute((short)160)
                .trim());
            }
          }
        }

      }

    }

    Vector progressData = new Vector(2);
    progressData.addElement(entry.getPageKey());
    this.notifier.postEvent(104, entry.sessionKey, entry.tabId, progressData, 5);
  }

  protected final void notifyStatus(String sessionKey, String tabId, String url, String proxy)
  {
    Vector headerKey = new Vector(2);
    headerKey.addElement(url);
    headerKey.addElement(proxy);

    this.notifier.postQueued(801, sessionKey, tabId, headerKey, 5);
  }

  protected final void reportPageCancel(CacheEntry entry)
  {
    Vector cancelData = new Vector(1);
    cancelData.addElement(entry.pageUrl);
    this.notifier.postQueued(518, entry.sessionKey, entry.tabId, cancelData, 5);
  }

  /**
   * Turns pending actions into work. Kind 1 becomes a timer with delay*100 (a delay of 30 gives
   * 3000), and fragment-only "#" targets are skipped. Kinds 2 and 3 fetch immediately as kind 55
   * with a Referer header. Headers are processed on every non-null path. Returns true if a fetch
   * was issued or a timer with delay under 10 was scheduled.
   */
  protected final boolean scheduleDownloads(CacheEntry entry)
  {
    if (entry == null) {
      return false;
    }
    boolean newScheduled = false;
    Vector forms = new Vector(1);

    if ((entry.pendingActions == null) || (entry.pendingActions.size() <= 0))
    {
      parseHeaders(entry);
      return false;
    }

    // Relative targets resolve against the entry's base URL, or against this fixed portal URL when
    // it has none.
    String resolvedUrl = (entry != null) && (entry.baseUrl != null) ? entry.baseUrl : "http://portal.example/";
    PendingAction action;
    AlarmTask task;
    HttpRequest request;
    for (int i = 0; i < entry.pendingActions.size(); i++)
    {
      action = (PendingAction)entry.pendingActions.elementAt(i);

      switch (action.kind)
      {
      case 1:
        int delay = entry.delay;
        task = new AlarmTask(action.hashCode(), (byte)1, delay * 100, delay * 100, 1, RequestDispatcher.getInstance());
        task.sessionKey = entry.sessionKey;
        task.tabId = entry.tabId;
        if (!action.value.startsWith("#"))
        {
          task.url = WebResources.resolveUrl(action.value, resolvedUrl);

          task.baseUrl = entry.baseUrl;
          if (delay < 10)
            task.urgent = true;
          forms.addElement(task);
        }
        break;
      case 2:
      case 3: 
        if (action.value == null) {
          break;
        }

        // Kind 2 is skipped when the entry was reached by going back, and kind 3 when it was not.
        // Each entry therefore fires only the navigation action that matches its direction.
        if (((action.kind == 2) && (entry.back)) || ((action.kind == 3) && (!entry.back)))
        {
          continue;
        }
        request = new HttpRequest(55, WebResources.resolveUrl(action.value, resolvedUrl), null);
        request.putHeader("Referer", resolvedUrl);
        this.dispatcher.fetch(entry.sessionKey, request, true, true);
        newScheduled = true;
        break;
      }

    }

    // Clearing the actions prevents the same timers and fetches from being scheduled again on a
    // later response for this entry.
    entry.pendingActions.removeAllElements();

    if (forms.size() > 0)
    {
      for (int i = 0; i < forms.size(); i++)
      {
        task = (AlarmTask)forms.elementAt(i);
        if (task.urgent)
        {
          newScheduled = true;
        }
        this.scheduler.schedule(task);
      }
    }

    parseHeaders(entry);

    return newScheduled;
  }

  /**
   * Scans header records collected on the record. A Content-Type charset is taken only when the
   * entry has none yet, so the HTTP header read in handleResponse wins. Refresh headers become
   * timers. The list is cleared afterwards so the same timers are not scheduled twice.
   */
  private void parseHeaders(CacheEntry entry)
  {
    if ((entry.record == null) || (entry.record.children == null))
    {
      return;
    }

    for (int i = 0; i < entry.record.children.size(); i++)
    {
      HttpHeader header = (HttpHeader)entry.record.children.elementAt(i);

      if ("Content-Type".equalsIgnoreCase(header.name))
      {
        String charset = getParameter(header.value, "charset");
        if ((charset != null) && (entry.charset == null))
        {
          entry.charset = charset.trim();
        }
      }
      else
      {
        if (!"Refresh".equalsIgnoreCase(header.name))
          continue;
        if (header.value == null) {
          continue;
        }

        // For example, if "5; url=/next.wml" splits into "5" and " url=/next.wml", the timer fires
        // after 5000 ms for /next.wml resolved against the base URL. A non-numeric delay skips the
        // header.
        String[] parts = ByteUtils.split(header.value, ";");
        int refreshTime = 0;
        try
        {
          if (parts.length > 0)
          {
            refreshTime = Integer.parseInt(parts[0]);
            refreshTime *= 1000;
          }
        }
        catch (NumberFormatException ex) {
          continue;
        }

        String url = null;
        if (parts.length >= 2)
        {
          if ((null != parts[1]) && (ByteUtils.startsWith(url = parts[1].trim(), "url=")))
          {
            url = url.substring(4);
          }

          // A missing or empty target refreshes the page itself.
          if ((url == null) || (url.length() == 0)) {
            url = entry.pageUrl;
          }
        }
        else
        {
          url = entry.pageUrl;
        }

        AlarmTask task = new AlarmTask(header.hashCode(), (byte)1, refreshTime, refreshTime, 1, RequestDispatcher.getInstance());
        task.sessionKey = entry.sessionKey;
        task.tabId = entry.tabId;
        String resolvedUrl = (entry != null) && (entry.baseUrl != null) ? entry.baseUrl : "http://portal.example/";
        task.url = WebResources.resolveUrl(url, resolvedUrl);
        task.baseUrl = entry.baseUrl;

        this.scheduler.schedule(task);
      }
    }

    entry.record.children.removeAllElements();
  }

  /**
   * Marks the entry loading and posts event 100 with a WML error page that shows errorNum. It then
   * posts 5014 with the connect-failure text and the check hint on separate lines.
   */
  private void showErrorPage(CacheEntry entry, int errorNum)
  {
    if (entry == null)
    {
      return;
    }

    entry.setLoading(true);
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");

    sb.append(ResourceText.get("qtj_ibg_error_tips_0"));
    sb.append("<p><table columns=\"2\">");
    sb.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Sorry!\"/></td>");
    sb.append(ResourceText.get("qtj_ibg_error_tips_1"));
    sb.append(new StringBuffer().append(errorNum).append("</td></tr></table></p>").toString());

    sb.append(ResourceText.get("qtj_ibg_error_tips_2"));

    sb.append(ResourceText.get("qtj_ibg_error_tips_3"));

    sb.append(ResourceText.get("qtj_ibg_error_tips_4"));
    sb.append(ResourceText.get("qtj_ibg_error_tips_5"));
    sb.append(ResourceText.get("qtj_ibg_error_tips_6"));
    sb.append(ResourceText.get("qtj_ibg_error_tips_7"));

    this.notifier.postEvent(100, entry.sessionKey, entry.tabId, sb.toString(), 5);

    // The buffer is emptied and reused for the second message.
    sb.delete(0, sb.length());
    sb.append(ResourceText.get("qtj_connect_failed"));
    sb.append("\r\n");
    sb.append(ResourceText.get("qtj_connect_check"));
    this.notifier.postEvent(5014, entry.sessionKey, entry.tabId, sb.toString(), 5);
  }

  // the key is matched case-insensitively, the value keeps its original case
  private static String getParameter(String src, String key)
  {
    if ((src == null) || (key == null))
      return null;
    String str = null;
    String lowerSrc = src.toLowerCase();
    key = key.toLowerCase();
    String cmpKey = key.indexOf('=') > 0 ? key : key + '=';
    int pos = lowerSrc.indexOf(cmpKey);
    if (pos > 0)
    {
      int startPos = pos + cmpKey.length();
      // The value ends at the next ';' after it, or at the end of the string.
      int endPos = src.indexOf(';', startPos);
      if (endPos < 0)
        endPos = src.length();
      str = src.substring(startPos, endPos).trim();
      if ((str != null) && (str.length() <= 0))
        str = null;
    }

    return str;
  }

  protected final long getExpiryTime()
  {
    return this.expiryTime;
  }

  /**
   * Sets the dispatcher mode from the quota status. Values from entries named OffLineMsgNum or
   * newMentionedNum are summed into slot 1; for example, 3 and 2 give 5. The pair is then posted
   * as event 1006. A non-zero code returns at once, without posting.
   */
  private void handleQuotaInfo(HttpRequest request)
  {
    QuotaInfo quotaInfo = request.quota;
    Vector forwardData = new Vector();
    short[] quotaItem = new short[2];
    quotaItem[0] = 1;
    quotaItem[1] = 0;

    this.dispatcher.mode = quotaInfo.status;

    if (quotaInfo.entries != null)
    {
      for (int i = 0; i < quotaInfo.codes.length; i++)
      {
        if (quotaInfo.codes[i] != 0) {
          return;
        }
        // Entries with no recognised name or no numeric value are skipped rather than ending the
        // sum.
        String data = new String((byte[])quotaInfo.entries.elementAt(i));
        short[] entryQuota = parseQuotaEntry(data);
        if (entryQuota == null)
          continue;
        // The sum is cast to short, so totals above 32767 wrap around.
        quotaItem[1] = (short)(quotaItem[1] + entryQuota[1]);
      }

    }

    forwardData.addElement(quotaItem);

    if (forwardData.size() > 0)
    {
      this.notifier.postQueued(1006, request.message, request.key, forwardData, 5);
    }
  }

  /**
   * Splits on '=' and returns {1, value} for the two recognised names, matched case-insensitively.
   * Text without an '=' part, a value that parseShort rejects and any other name all give null.
   */
  private static short[] parseQuotaEntry(String num)
  {
    short[] quotaItem = new short[2];
    String[] quotaInfo = ByteUtils.split(num, "=");
    if (quotaInfo.length < 2)
    {
      return null;
    }

    num = quotaInfo[1];
    short quota = 0;
    try {
      quota = Short.parseShort(num);
    }
    catch (Exception ex)
    {
      return null;
    }

    if (("OffLineMsgNum".equalsIgnoreCase(quotaInfo[0])) || ("newMentionedNum".equalsIgnoreCase(quotaInfo[0])))
    {
      quotaItem[0] = 1;
      quotaItem[1] = quota;
      return quotaItem;
    }

    return null;
  }
}
