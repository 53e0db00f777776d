package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Tagged values for the update exchange. A stream made with () collects written values; one made
 * with (data, offset) reads the values stored in data from offset on. Every value is written under
 * a numeric tag and read back by that tag. The encoding is still to be written.
 */
public final class DataStream {

    public DataStream() {
    }

    public DataStream(byte[] data, int offset) {
    }

    public final void writeInt(int value, int tag) throws IOException {
    }

    /**
     * Writes a string; a null value is not written.
     */
    public final void writeString(String value, int tag) throws IOException {
    }

    /**
     * Writes a byte array; a null value is not written.
     */
    public final void writeBytes(byte[] value, int tag) throws IOException {
    }

    /**
     * Writes a Vector of String, byte[] or Integer elements; a null value is not written.
     */
    public final void writeVector(Vector value, int tag) throws IOException {
    }

    public final byte[] toByteArray() {
        return new byte[0];
    }

    /**
     * The number stored under tag; 0 when it is missing and not required. A missing required
     * value throws.
     */
    public final long readNumber(int tag, boolean required) throws IOException {
        return 0L;
    }
}
