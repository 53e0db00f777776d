package unnamed;

/**
 * Reads attribute values out of an element's binary attribute data.
 */
public final class ContentLoader {

    private ContentLoader() {
    }

    /**
     * The value of attribute key, of kind kind, in data[offset .. offset + length); Integer.MIN_VALUE
     * when absent.
     */
    public static int readValue(short kind, short key, int offset, int length, byte[] data) {
        return Integer.MIN_VALUE;
    }
}
