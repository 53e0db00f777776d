package unnamed;

/**
 * One header of a page, taken from its meta http-equiv elements (Content-Type, Refresh).
 */
public final class HttpHeader {
    public String name;
    public String value;
}
