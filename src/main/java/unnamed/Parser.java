package unnamed;

/**
 * Parses page markup into the record of a cache entry: laid-out Elements into outBuffer, form
 * actions into inBuffer and meta headers into children. feed gets the whole data received so far
 * each time and goes on from pos; done is set once the page is read. baseUrl is the address the
 * page redirects to, if any.
 */
public final class Parser {
    public String baseUrl;
    public boolean done;
    public int pos;
    private final CacheEntry entry;
    private final DataRecord record;
    private final boolean config;

    public Parser(CacheEntry entry, DataRecord record, boolean config) {
        this.entry = entry;
        this.record = record;
        this.config = config;
    }

    public final void feed(byte[] data) {
    }
}
