/*
 * Carries one request's settings (url, method, headers, timeout, body) and gathers its response.
 * append takes chunks with a finished flag and fills the ElementList buffer; getResponse drains
 * that buffer into response and sets ready from whether the stream ended, and reset empties it
 * again. These three share the buffer under the instance lock. abort closes the connection handle,
 * and compareKey and matchKey find requests by their key string.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HttpRequest implements Resource {

	
	public static final byte PRIORITY_NORMAL = -1;
	
	public String url;
	public int timeout = 50;
	public String method = "GET";
	public Hashtable headers = new Hashtable();
	public byte[] body;
	public boolean ready = true;
	public byte[] response;
	public long contentLength;
	public String contentType;
	
	public boolean keepAlive = true;
	public Vector cookies = new Vector();
	public long totalLength;
	public int responseCode = -1;
	public int edition = 0;
	public boolean cached;
	public String baseUrl;
	public int[] sizes;
	public short[] codes;
	public int retries = 1;
	public boolean finished = false;
	public int flags;
	public boolean secure = false;
	public long startTime = 0;
	public boolean aborted = false;
	public byte priority = PRIORITY_NORMAL;
	public String message = "";
	public String key = null;
	public boolean paused = false;
	public boolean connected = false;
	public byte[] postData;
	public byte[][] chunks;
	public NetConnection connection;
	public HttpStream stream;	
	public QuotaInfo quota;
	/** Written by the update request; nothing reads them. */
	public boolean quiet;
	public boolean binaryBody;
	
	/**
	 * False while more data is expected; setBody clears it, append sets it from its finished
	 * argument, readResponse copies it to ready and reset restores it.
	 */
	private boolean streamDone = true;
	
	ElementList buffer;
	
	public HttpRequest(String url) {
		this(50, url, null);
	}
	
	public HttpRequest(int timeout, String url, byte[] d) {
		this.timeout = timeout;
		this.url = url;
		this.baseUrl = url;
		
		if (d == null) this.body = null;
		else this.body = d;
		
		// Each request gets its own response buffer, presized to 512.
		this.buffer = new ElementList((byte)1);
		this.buffer.ensureCapacity(512);
		
		startTime = System.currentTimeMillis();
	}
	
	public final String getUrl() {
		return url;
	}

	/**
	 * Trims the url and resets baseUrl to it; setBaseUrl alone changes only the base.
	 */
	public final void setUrl(String url) {
		this.url = url.trim();
		this.baseUrl = this.url;
	}

	public final void setBaseUrl(String url) {
		this.baseUrl = url;
	}

	public final String getBaseUrl() {
		return baseUrl;
	}

	public final String getKey() {
		return key;
	}

	public final int getTimeout() {
		return timeout;
	}
	
	public final void setMethod(String m) {
		this.method = m;
	}

	public final long getContentLength() {
		return contentLength;
	}

	public final void putHeader(String name, String value) {
		// Null names or values are dropped, since Hashtable rejects null keys and values.
		if (value == null || name == null) return;
		headers.put(name, value);
	}

	public final String getHeader(String name) {
		return (String) headers.get(name);
	}
	
	public final String removeHeader(String name) {
		Object old;
		if ((old = headers.remove(name)) != null) {
			return (String) old;
		}
		return null;
	}
	
	public final String getContentType() {
		return contentType;
	}

	public final void setBody(byte[] d, boolean removeContentTypeHeader) {
		// Stores the data in postData, not body, and marks the request unready until append
		// reports the end.
		postData = d;
		ready = false;
		streamDone = false;
	}

	public final byte[] getBody() {
		return postData;
	}

	public final synchronized void append(byte[] d, int offset, int limit, boolean finished) {
		
		// Bytes are kept only for a positive limit, but streamDone is set on every call, so a last
		// call without data still ends the stream.
		if (d != null && buffer != null) {
			
			if (limit > 0) {
				buffer.append(d, offset, limit);
				
				if (buffer.size() > GlobalConfig.maxBufferSize) {
					// trim an oversized buffer
					buffer.trim();
				}
			}
		}
		streamDone = finished;
	}
	
	public final synchronized byte[] getResponse() {
		return readResponse(Integer.MAX_VALUE);
	}
	
	private synchronized byte[] readResponse(final int maxSize) {
		
		if (buffer != null) {
			
			if (buffer.size() > Integer.MAX_VALUE) {
				response = buffer.toByteArray(0, Integer.MAX_VALUE);
				ready = true;
				
			} else {
				// Drains the buffer, so each call returns only the bytes appended since the last
				// call, with ready telling whether more may follow.
				response = buffer.toByteArray();
				ready = streamDone;
				
				buffer.clear();
			}
		}
		return response;
	}
	
	public final byte[] getResponseData() {
		return response;
	}
	
	public final synchronized void reset() {
		ready = true;
		response = null;
		streamDone = true;
		buffer.clear();
	}

	public final String getMessage() {
		return message;
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final void abort() {
		// aborted is set even when no connection is open; the handle is marked -1 before the
		// connection is dropped.
		aborted = true;
		
		if (connection != null) {
			FileOps.close(connection.handle);
			connection.handle = -1;
			connection = null;
		}
	}

	public final int compareKey(Object item, Object key) {
		
		HttpRequest req = (HttpRequest) item;
		String k = (String) key;
		
		// Returns 0 only for a non-null key equal to the item's key; matchKey below does the same.
		if (k == null) return -1;
		if (k.equals(req.key)) return 0;
		return -1;
	}
	
	public final int matchKey(Object item, Object key) {

		HttpRequest req = (HttpRequest) item;
		String k = (String) key;
		
		if (k == null) return -1;
		if (k.equals(req.key)) return 0;
		return -1;
	}
	
	public final void setResponseCode(int code) {
		responseCode = code;
	}
	
	public final boolean isConnected() {
		return connected;
	}
}
