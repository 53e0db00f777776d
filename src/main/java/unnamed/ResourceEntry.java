package unnamed;

/**
 * One stored item of a WebResources store: kind 1 is a page, 2 an image. fontSize is the font
 * size the page was shown with (HttpRequest.PRIORITY_NORMAL = keep).
 */
public final class ResourceEntry {
    public byte kind;
    public String sessionKey;
    public String key;
    public String url;
    public byte[] data;
    public byte fontSize = HttpRequest.PRIORITY_NORMAL;
    /** When it was stored. */
    public long time = System.currentTimeMillis();

    public ResourceEntry(byte kind, String sessionKey, String key, String url, byte[] data) {
        this.kind = kind;
        this.sessionKey = sessionKey;
        this.key = key;
        this.url = url;
        this.data = data;
    }
}
