package unnamed;

/**
 * Reads attribute values out of an element's binary attribute data.
 */
public final class ContentLoader {

    private ContentLoader() {
    }

    /**
     * The value of attribute key, of kind kind, in data[offset .. offset + length). Only
     * DataRecord.getValue asks, and nothing calls that, so every attribute reads as absent
     * (Integer.MIN_VALUE).
     */
    public static int readValue(short kind, short key, int offset, int length, byte[] data) {
        return Integer.MIN_VALUE;
    }
}
