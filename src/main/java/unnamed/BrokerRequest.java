package unnamed;

/**
 * A page request as sent to the broker ("Simplified" envelope): kind 0 plain, 1 script event, 2
 * upload. For an upload the request is the HttpRequest's connection, whose handle and fileSize
 * are the open file.
 */
public final class BrokerRequest extends NetConnection {
    public int kind;
    /** The page asked for, set by Broker.prepare: URL, method, Referer, body type, its cookies. */
    public String url;
    public String method;
    public String referer;
    public String contentType;
    public String cookie;
    public byte jsEvent;
    public int jsNode;
    public int[] eventTarget;
    public byte[][] eventData;

    public String filePath;
    public int chunkIndex;
    public int bytesLeft;
    public byte[] body;

    public String deviceId;
    public String version;
    public short messageId;
    public int channel;
    public String sessionToken;
    public int protocol;
    public String sessionId;
}
