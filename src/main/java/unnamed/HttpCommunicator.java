/*
 * Runs as a worker thread that takes HttpRequests from its manager's queue and performs each one,
 * reporting progress, data and failures as Message objects put on the manager's dispatcher.
 * execute opens one connection per hop, repacks requests whose timeout is 55 or 101 into broker
 * envelopes, writes POST bodies and uploads, follows up to five 301 or 302 redirects as GETs and
 * passes 200 or 206 responses to readResponse. readResponse reads the body in 1024-byte chunks and
 * delivers it in batches of GlobalConfig.chunkSize bytes or at end of input. The connection, its
 * streams and lastActivityTime are fields so that checkTimeout can close a hop that stalls for
 * over 60 seconds, while isCanceled is checked between steps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final class HttpCommunicator extends Thread {

    /**
     * Owner whose queue, broker, cookie store and dispatcher every step goes through.
     */
    private final HttpClient manager;
    /**
     * Key of the request in progress; null between requests, and checkTimeout acts only while it
     * is set.
     */
    String sourceUrl = null;
    String requestId = null;
    /**
     * Cleared before each request; isCanceled treats it as a stop signal between steps.
     */
    boolean canceled = false;
    /**
     * Gates the recursive retry in execute; reset to true for each queued request and cleared by
     * checkTimeout or by the retry rules.
     */
    private boolean canRetry = true;
    private HttpConnection connection = null;
    private DataInputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * When the current hop was stamped; 0 once a response has arrived, which switches checkTimeout
     * off.
     */
    private long lastActivityTime = 0;

    HttpCommunicator(HttpClient manager) {
        this.manager = manager;
    }

    /**
     * Loops while the manager is running; every Throwable is swallowed so one failed request never
     * ends the thread, which then takes the next request.
     */
    public final void run() {
        while (HttpClient.isRunning(this.manager)) {
            HttpRequest request;
            try {
                this.canceled = false;
                this.canRetry = true;
                this.sourceUrl = null;
                this.requestId = null;
                // A thread at the normal priority of 5 takes with 5 as the first argument; any
                // other thread passes 0.
                if (this.getPriority() == 5) {
                    request = (HttpRequest)HttpClient.getQueue(this.manager).take(5, HttpClient.getKey(this.manager), 0L);
                } else {
                    request = (HttpRequest)HttpClient.getQueue(this.manager).take(0, HttpClient.getKey(this.manager), 0L);
                }
                // Requests aborted while queued are dropped without any message.
                if (request.aborted) {
                    continue;
                }

                ByteUtils.init();
                this.canceled = false;
                this.sourceUrl = request.key;
                this.requestId = request.message;
                this.lastActivityTime = AppState.currentTime();
                this.execute(request, true);
                this.lastActivityTime = AppState.currentTime();
                continue;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * allowWml is false only when readResponse re-issues a WML page, so that path runs at most
     * once per request.
     */
    private void execute(HttpRequest request, boolean allowWml) {
        String detail = "";
        boolean failed = true;
        boolean networkError = false;
        // The network type is read once per call, so every hop and the network check after the
        // response use the same value.
        int networkType = HttpClient.getNetworkType();
        String baseUrl = null;
        int redirects = 0;
        int responseCode;

        try {
            HttpClient.markActive(System.currentTimeMillis());
            // Runs on every call, so a retry through the recursive call below resets the request
            // and its start time again.
            request.startTime = HttpClient.getRequestTime();
            request.reset();

            // Each pass is one hop: only a followed redirect continues the loop, and every other
            // outcome breaks, returns or throws.
            while (true) {
                if (this.isCanceled(request)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.url);
                }

                boolean direct = true;
                HttpRequest target = request;
                // The timeout field doubles as a request kind: 55 and 101 are repacked into
                // envelopes, other values go out as they are, and 56 and 100 get their own
                // handling further on.
                if (request.timeout == 55) {
                    // broker requests are packed into a "Simplified" envelope
                    Broker broker = HttpClient.getBroker(this.manager);
                    String id = request.message;
                    String requestType = request.getHeader("BrokerRequestType");
                    String jsEvent = request.getHeader("cJSEvent");
                    String jsNode = request.getHeader("iJSNode");
                    BrokerSession session = (BrokerSession)broker.sessions.get(id);
                    BrokerRequest brokerRequest;
                    // A JS event request: a non-numeric cJSEvent or iJSNode throws
                    // NumberFormatException, which the IllegalArgumentException handler below
                    // reports as 6003.
                    if (requestType != null && requestType.equalsIgnoreCase("BrokerJSRequest")) {
                        (brokerRequest = new BrokerRequest()).kind = 1;
                        if (jsEvent != null && jsEvent.length() > 0) {
                            brokerRequest.jsEvent = Byte.parseByte(jsEvent);
                        }
                        if (jsNode != null && jsNode.length() > 0) {
                            brokerRequest.jsNode = Integer.parseInt(jsNode);
                        }
                        brokerRequest.eventTarget = request.sizes;
                        brokerRequest.eventData = request.chunks;
                    } else if (request.connection != null) {
                        (brokerRequest = (BrokerRequest)request.connection).kind = 2;
                        if (brokerRequest.handle < 0 && brokerRequest.filePath != null && AppState.hasFileAccess()) {
                            brokerRequest.handle = FileOps.open(brokerRequest.filePath, "", 1);
                            brokerRequest.fileSize = (int)FileOps.size(brokerRequest.handle);
                        }
                        request.putHeader("Cache-Control", "no-cache");
                        brokerRequest.chunkIndex = 1;
                        brokerRequest.bytesLeft = brokerRequest.fileSize;
                        if ("POST".equals(request.method) && request.body != null) {
                            brokerRequest.body = request.body;
                        }
                    } else {
                        (brokerRequest = new BrokerRequest()).kind = 0;
                        if ("POST".equals(request.method) && request.body != null) {
                            brokerRequest.body = request.body;
                        }
                    }

                    brokerRequest.deviceId = AppState.getDeviceId();
                    brokerRequest.version = AppState.getClientVersion();
                    // A null or blank id gives messageId 0; a numeric id is narrowed to a short,
                    // so 70000 becomes 4464.
                    if (id != null && !id.trim().equals("")) {
                        brokerRequest.messageId = (short)Integer.parseInt(id);
                    } else {
                        brokerRequest.messageId = 0;
                    }
                    brokerRequest.channel = AppState.channel;
                    brokerRequest.sessionToken = AppState.getSessionToken();
                    brokerRequest.protocol = ClientInfo.version;
                    // A session is found only if readResponse stored one for an earlier broker
                    // response with the same message id.
                    if (session != null) {
                        brokerRequest.sessionId = session.sessionId;
                    }
                    broker.prepare(brokerRequest, request, session);
                    // direct becomes false only for these envelopes; push envelopes still go out
                    // with direct true.
                    target = Broker.wrap(request, Broker.encodeRequest(request.contentType, "Simplified", brokerRequest));
                    direct = false;
                } else if (request.timeout == 101) {
                    // push subscription, sent as an "SPush" envelope
                    Broker broker = HttpClient.getBroker(this.manager);
                    PushRequest push;
                    (push = new PushRequest()).deviceId = AppState.getDeviceId();
                    push.version = AppState.getClientVersion();
                    push.kind = 1;
                    push.channel = AppState.channel;
                    push.sessionToken = AppState.getSessionToken();
                    push.extra = "";
                    push.pushTarget = request.flags;
                    push.cookie = "";
                    // Only the QCookie cookie for the configured server host is forwarded with the
                    // push request.
                    Hashtable cookies = broker.cookieStore.getCookies("http://" + WebResources.getHost(GlobalConfig.serverAddress));
                    Object qCookie;
                    if ((qCookie = cookies.get("QCookie")) != null) {
                        push.cookie = push.cookie + qCookie.toString();
                    }
                    push.pushPayload = request.codes;
                    target = Broker.wrap(request, Broker.encodePush(request.contentType, "SPush", push));
                }

                // Kept outside the loop for the retry limit lookup after a failure.
                baseUrl = target.baseUrl;
                // Closes what a previous hop left open, but only when isKeepAlive() is true.
                this.closeConnection(HttpClient.isKeepAlive());
                // Each hop (a redirect, a retry) is stamped as it opens, so checkTimeout can close
                // it when it stalls.
                this.lastActivityTime = AppState.currentTime();
                this.connection = HttpClient.openConnection(this.manager, target, networkType, true, direct);
                if (this.connection == null) {
                    throw new IOException("get http connection fail.");
                }

                // Content-Length counts the body plus the upload file when one is attached: a
                // 300-byte envelope and a 10000-byte file give 10300.
                if (target.method.equals("POST")) {
                    byte[] body;
                    if ((body = target.body) != null) {
                        int length = 0;
                        if (target.body != null) {
                            length = target.body.length;
                            if (target.connection != null && target.connection.fileSize > 0) {
                                length += target.connection.fileSize;
                            }
                        }
                        this.connection.setRequestProperty("Content-Length", String.valueOf(length));
                        this.outputStream = ((OutputConnection)this.connection).openOutputStream();
                        this.outputStream.write(body);
                        HttpClient.setBytesSent(HttpClient.getBytesSent() + body.length);
                    } else {
                        this.connection.setRequestProperty("Content-Length", "0");
                    }

                    if (request.connection != null) {
                        int sent;
                        // A result of 0 or less from Broker.uploadFile fails the request, reported
                        // as 6000 through the Throwable handler.
                        if ((sent = Broker.uploadFile(request, this)) <= 0) {
                            throw new Exception("http send file fail.");
                        }

                        HttpClient.setBytesSent(HttpClient.getBytesSent() + sent);
                    }
                }

                // getResponseCode waits for the server's status; the code is kept on the request
                // before the cancel check.
                responseCode = this.connection.getResponseCode();
                request.responseCode = responseCode;
                if (this.isCanceled(request)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.url);
                }

                // 5000 is posted once per call, on the first hop only, so redirects do not repeat
                // it.
                if (redirects == 0) {
                    this.postMessage(5000, request, null);
                }

                HttpClient.setConnected(true);
                // The manager's network is updated when no connections are counted active or the
                // network type changed during this request.
                if (HttpClient.getActiveCount() == 0 || HttpClient.getNetworkType() != networkType) {
                    HttpClient.setNetwork(this.manager, networkType);
                    HttpClient.setNetworkType(networkType);
                }

                HttpClient.recordUrl(this.manager, request.getBaseUrl(), true);
                // Zeroing the stamp stops checkTimeout from closing the connection while the body
                // is read.
                this.lastActivityTime = 0L;

                // At the sixth 301 or 302, redirects is 5, so the response falls through: it is
                // neither 200 nor 206, failed stays true and the request is reported with code
                // 302.
                if ((responseCode == 302 || responseCode == 301) && redirects < 5) {
                    // follow the redirect as a GET, at most five times
                    HttpConnection redirected = this.connection;
                    String location = redirected.getHeaderField("Location");
                    // Cookies set by the redirecting response are saved before the Location is
                    // followed; a missing Location fails as a network error with code 6001.
                    this.manager.cookieStore.saveCookies(request.getBaseUrl(), redirected);
                    if (location == null) {
                        throw new IOException("Redirect failed!");
                    }

                    this.closeConnection(!HttpClient.isKeepAlive());
                    // The new URL is resolved against the current one, which also becomes the
                    // Referer; switching to GET means the next hop sends no body.
                    String resolved = WebResources.resolveUrl(location, request.getBaseUrl());
                    request.putHeader("Referer", request.getBaseUrl());
                    request.setBaseUrl(resolved);
                    request.setMethod("GET");
                    ++redirects;
                    continue;
                }

                String range;
                // A ranged timeout-56 request answered with 200 or 416 gets a 6009 message
                // carrying false and returns here, skipping the failure handling below.
                if ((responseCode == 200 || responseCode == 416) && request.getTimeout() == 56 && (range = request.getHeader("range")) != null && range.length() > 0) {
                    Vector result;
                    (result = new Vector()).addElement(new Boolean(false));
                    this.postMessage(6009, request, result);
                    return;
                }

                // Any other status, such as 404, leaves failed true and is reported with that
                // status as the code.
                if (responseCode == 200 || responseCode == 206) {
                    this.readResponse(this.connection, request, allowWml);
                    failed = false;
                }

                this.closeConnection(true);
                this.lastActivityTime = 0L;
                break;
            }
        } catch (IllegalArgumentException e) {
            // Each handler maps the failure to a code; only ConnectionNotFoundException and
            // IOException count as network errors that may be retried, and only IOException
            // records the URL as failed.
            responseCode = 6003;
        } catch (ConnectionNotFoundException e) {
            networkError = true;
            responseCode = 6001;
        } catch (IOException e) {
            networkError = true;
            responseCode = 6001;
            HttpClient.recordUrl(this.manager, request.getBaseUrl(), false);
        } catch (SecurityException e) {
            responseCode = 6004;
        } catch (OutOfMemoryError e) {
            // Memory is trimmed before the 6005 code is reported.
            Environment.getInstance().trimMemory(2, true);
            responseCode = 6005;
        } catch (Throwable e) {
            responseCode = 6000;
        } finally {
            // Also runs when the loop returns early, as in the 6009 case.
            this.closeConnection(!HttpClient.isKeepAlive());
        }

        try {
            if (failed) {
                // A canceled request is dropped without a message.
                if (this.isCanceled(request)) {
                    return;
                }

                // Network errors are retried by kind: timeout 100 is kind 9, timeout 56 is never
                // retried, and every other value is kind 10.
                if (networkError) {
                    String retryKind = null;
                    if (request.getTimeout() == 100) {
                        retryKind = "9";
                    } else if (request.getTimeout() != 56) {
                        retryKind = "10";
                    }

                    if (retryKind != null) {
                        int retryLimit = AppState.getRetryLimit(retryKind, baseUrl);
                        // Kind 10 clears canRetry before retrying, so it gets exactly one extra
                        // attempt; kind 9 keeps retrying while the limit stays positive and gets
                        // one last attempt once it is 0 or less.
                        if (this.canRetry) {
                            if (retryLimit <= 0) {
                                this.canRetry = false;
                            }

                            if ("9".equals(retryKind)) {
                                request.setResponseCode(AppState.getCodeFor("9"));
                                // A paused kind-9 request counts its retries on the manager.
                                if (request.paused) {
                                    this.manager.retryCount++;
                                }
                            } else if ("10".equals(retryKind)) {
                                this.canRetry = false;
                            }

                            // The recursive call starts over with zero redirects, a freshly read
                            // network type and a reset request.
                            this.execute(request, allowWml);
                            return;
                        }
                    }
                }

                // A final failure posts 5003, then a message carrying the failure code.
                this.postMessage(5003, request, null);
                request.setResponseCode(responseCode);
                Message message;
                (message = new Message((byte)2, responseCode, request.getMessage(), request.getKey(), null)).setRequest(request);
                message.setDetail(detail);
                HttpClient.getDispatcher(this.manager).put(message, 5, false, -1L);
                // If the manager reports it needs a restart, it restarts after the failure message
                // is queued.
                if (HttpClient.needsRestart(this.manager)) {
                    this.manager.restart(true);
                    return;
                }
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Streams the body of an answered connection into the request and posts data messages; any
     * Throwable releases the broker's parser for the request's content type and is rethrown for
     * execute to map to a code.
     */
    private void readResponse(HttpConnection connection, HttpRequest request, boolean allowWml) throws IOException {
        // Used only to wait 200 ms when a read returns no bytes.
        Object lock = new Object();
        String type = ((ContentConnection)connection).getType();

        try {
            done: {
                String contentType = type == null ? "" : type.toLowerCase();

                // WML pages are fetched again without this shortcut
                if (allowWml && request.timeout == 100 && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
                    this.closeConnection(true);
                    this.execute(request, false);
                    break done;
                }

                // Errors while copying headers are ignored so the body is still read.
                try {
                    request.putHeader("Content-Type", contentType);
                    String cacheControl;
                    if ((cacheControl = connection.getHeaderField("cache-control")) != null) {
                        request.putHeader("cache-control", cacheControl);
                    }

                    request.putHeader("last-modified", Long.toString(connection.getLastModified()));
                    request.putHeader("Content-Length", connection.getHeaderField("Content-Length"));
                    request.putHeader("Content-Disposition", connection.getHeaderField("Content-Disposition"));
                    request.putHeader("Content-Range", connection.getHeaderField("Content-Range"));
                } catch (Exception e) {
                }

                CookieStore cookieStore = this.manager.cookieStore;
                cookieStore.saveCookies(request.baseUrl, connection);
                String contentLength;
                // A non-numeric Content-Length throws NumberFormatException, which execute reports
                // as 6003.
                if ((contentLength = connection.getHeaderField("Content-Length")) != null && contentLength.length() > 0) {
                    request.totalLength = Integer.parseInt(contentLength);
                }

                this.inputStream = ((InputConnection)connection).openDataInputStream();
                byte[] chunk = new byte[1024];
                boolean encoded = false;
                InputStream in = this.inputStream;
                DecodingStream decoder = null;
                String encoding;
                // Any non-empty Content-Encoding routes reads through a DecodingStream, and
                // contentLength then follows the decoder's total instead of summing raw reads.
                if ((encoding = connection.getHeaderField("Content-Encoding")) != null && encoding.length() > 0) {
                    in = decoder = new DecodingStream(this.inputStream, 1024, 1, true);
                    encoded = true;
                }

                ElementList brokerBuffer = null;
                boolean finished;
                do {
                    if (this.isCanceled(request)) {
                        throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.url);
                    }

                    int read;
                    // finished is set when read returns -1; that last pass still runs the delivery
                    // steps below with read at -1.
                    finished = (read = in.read(chunk)) < 0;
                    if (this.isCanceled(request)) {
                        throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.url);
                    }

                    // A zero-byte read waits 200 ms and reads again.
                    if (read == 0) {
                        synchronized (lock) {
                            try {
                                lock.wait(200L);
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        if (read > 0) {
                            if (encoded) {
                                request.contentLength = decoder.getTotal();
                            } else {
                                request.contentLength += read;
                            }
                        }

                        Object[] parts = null;
                        boolean more = !finished;
                        // Broker responses collect in brokerBuffer until it reaches
                        // GlobalConfig.chunkSize or input ends.
                        if (request.timeout == 55) {
                            if (brokerBuffer == null) {
                                (brokerBuffer = new ElementList((byte)1, GlobalConfig.chunkSize)).ensureCapacity(512);
                            }

                            if (read > 0) {
                                brokerBuffer.append(chunk, 0, read);
                            }

                            if (!finished && brokerBuffer.size() < GlobalConfig.chunkSize) {
                                continue;
                            }

                            // Secure requests parse every full chunk; others parse only at end of
                            // input, so their chunks keep accumulating.
                            if (request.secure || finished) {
                                byte[] data = brokerBuffer.toByteArray();
                                if (finished) {
                                    brokerBuffer.clear();
                                    brokerBuffer = null;
                                } else {
                                    brokerBuffer.flush();
                                }

                                Broker broker = HttpClient.getBroker(this.manager);
                                String parserKey = request.contentType;
                                BrokerParser parser;
                                // One parser per content type is kept on the broker, so a streamed
                                // response keeps parser state across chunks until release is
                                // called.
                                if (broker.parsers.containsKey(parserKey)) {
                                    parser = (BrokerParser)broker.parsers.get(parserKey);
                                } else {
                                    parser = new BrokerParser();
                                    broker.parsers.put(parserKey, parser);
                                }

                                Object[] responses = parser.parse(request, data, 0, data.length, more);
                                BrokerHeader header;
                                if ((header = parser.header) != null && header.stream != null) {
                                    request.stream = header.stream;
                                }

                                // At end of input the header's session is stored under the
                                // request's message id for the next broker request, and parsed
                                // cookies are saved.
                                if (!more) {
                                    if (header != null) {
                                        BrokerSession session;
                                        (session = new BrokerSession(broker)).sessionId = header.sessionId;
                                        session.token = header.token;
                                        broker.sessions.put(request.message, session);
                                    }

                                    Vector[] cookies;
                                    if ((cookies = parser.cookies) != null) {
                                        broker.cookieStore.putCookies(request.baseUrl, cookies);
                                    }

                                    // The last parsed response is marked finished; when the parser
                                    // returned none, the request itself is delivered as the
                                    // finished part.
                                    if (responses != null && responses.length > 0) {
                                        ((HttpRequest)responses[responses.length - 1]).finished = true;
                                    } else {
                                        responses = new Object[1];
                                        request.finished = true;
                                        responses[0] = request;
                                    }
                                }

                                parts = responses;
                                // A null result from a mid-stream parse ends reading of this
                                // response.
                                if (responses == null) {
                                    break done;
                                }
                            }
                        } else {
                            // Plain responses append to the request and are delivered once its
                            // buffer reaches GlobalConfig.chunkSize or input ends.
                            request.append(chunk, 0, read, more);
                            (parts = new Object[1])[0] = request;
                            if (!finished && request.buffer.size() < GlobalConfig.chunkSize) {
                                continue;
                            }
                        }

                        // Delivery happens per chunk for secure requests and once at end of input
                        // for the rest.
                        if (request.secure || finished) {
                            // Push responses are handed to Broker.onPush before the data messages
                            // go out.
                            if (request.timeout == 101) {
                                Broker.onPush(request);
                            }

                            // Progress is in whole kilobytes, so 5000 bytes report 4, and it is
                            // posted only on passes that read bytes.
                            Vector progress;
                            (progress = new Vector(1)).addElement(String.valueOf(request.contentLength / 1024L));
                            if (read > 0) {
                                this.postMessage(5002, request, progress);
                            }

                            if (parts != null) {
                                // Each part becomes a 1000 message, followed by a 5 ms pause.
                                for (int i = 0; i < parts.length; ++i) {
                                    HttpRequest part = (HttpRequest)parts[i];
                                    Message message;
                                    (message = new Message((byte)2, 1000, part.message, part.key, null)).setRequest(part);
                                    HttpClient.getDispatcher(this.manager).put(message, 5, false, -1L);
                                }

                                try {
                                    Thread.sleep(5L);
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        // At end of input the response's byte count is added to the manager's
                        // received total.
                        if (finished) {
                            decoder = null;
                            HttpClient.setBytesReceived(HttpClient.getBytesReceived() + request.contentLength);
                        }
                    }
                } while (!finished);
            }
        } catch (Throwable e) {
            // The parser is released on failure as well as after normal completion, including the
            // WML shortcut.
            try {
                if (HttpClient.getBroker(this.manager) != null) {
                    HttpClient.getBroker(this.manager).release(request.contentType);
                }
            } catch (Exception releaseError) {
            }

            throw e;
        }

        try {
            if (HttpClient.getBroker(this.manager) != null) {
                HttpClient.getBroker(this.manager).release(request.contentType);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True once the manager stops, this thread is canceled or the request is aborted.
     */
    protected final boolean isCanceled(HttpRequest request) {
        if (HttpClient.isRunning(this.manager) && !this.canceled && !request.aborted) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing when close is false; otherwise closes input, output and connection in that
     * order, and an exception from any close ends the method there, leaving the later fields set.
     */
    private void closeConnection(boolean close) {
        if (close) {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }

                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }

                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Every message from this class is type 2 and carries the request's message id, its key and
     * the request itself.
     */
    protected final void postMessage(int code, HttpRequest request, Vector args) {
        Message message;
        (message = new Message((byte)2, code, request.message, request.key, null)).setRequest(request);
        message.setArgs(args);
        HttpClient.getDispatcher(this.manager).put(message, 5, false, -1L);
    }

    /**
     * Acts only while a request holds an open connection and a hop stamp is set: a hop stamped at
     * 10000 is closed at 70001 but not at 70000, and canRetry is cleared so that if the closed hop
     * then fails, execute does not retry it.
     */
    protected final void checkTimeout() {
        if (this.connection != null && this.sourceUrl != null) {
            if (this.lastActivityTime > 0L) {
                long now = AppState.currentTime();
                if (now - this.lastActivityTime > 60000L) {
                    this.canRetry = false;
                    this.closeConnection(true);
                    return;
                }
            }

        }
    }
}
