package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Tagged values for the update exchange. A stream made with () collects written values; one made
 * with (data, offset) reads the values stored in data from offset on. Every value is written under
 * a numeric tag and read back by that tag, in any order.
 * Layout of one value: tag (1 byte), type (1 byte: 1 int, 2 string, 3 bytes, 4 vector), then
 * an int as 4 bytes big-endian, a string as writeUTF, bytes as a 4-byte length and the bytes, a
 * vector as a 4-byte count and its elements, each a type byte and a value.
 */
public final class DataStream {

    private static final byte NUMBER = 1;
    private static final byte STRING = 2;
    private static final byte BYTES = 3;
    private static final byte VECTOR = 4;

    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private byte[] data;
    private int offset;

    public DataStream() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public DataStream(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public final void writeInt(int value, int tag) throws IOException {
        out.writeByte(tag);
        writeValue(new Integer(value));
    }

    /**
     * Writes a string; a null value is not written.
     */
    public final void writeString(String value, int tag) throws IOException {
        if (value != null) {
            out.writeByte(tag);
            writeValue(value);
        }
    }

    /**
     * Writes a byte array; a null value is not written.
     */
    public final void writeBytes(byte[] value, int tag) throws IOException {
        if (value != null) {
            out.writeByte(tag);
            writeValue(value);
        }
    }

    /**
     * Writes a Vector of String, byte[] or Integer elements (any other element as its
     * toString()); a null value is not written.
     */
    public final void writeVector(Vector value, int tag) throws IOException {
        if (value != null) {
            out.writeByte(tag);
            writeValue(value);
        }
    }

    private void writeValue(Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte(NUMBER);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            out.writeByte(BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else if (value instanceof Vector) {
            Vector v = (Vector) value;
            out.writeByte(VECTOR);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                writeValue(v.elementAt(i));
            }
        } else {
            out.writeByte(STRING);
            out.writeUTF(String.valueOf(value));
        }
    }

    public final byte[] toByteArray() {
        return bytes.toByteArray();
    }

    private static Object readValue(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case NUMBER:
                return new Integer(in.readInt());
            case STRING:
                return in.readUTF();
            case BYTES:
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            case VECTOR:
                int count = in.readInt();
                Vector v = new Vector(count);
                for (int i = 0; i < count; i++) {
                    v.addElement(readValue(in));
                }
                return v;
            default:
                throw new IOException("bad value type");
        }
    }

    /** The value stored under tag; null when there is none. */
    private Object read(int tag) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        while (in.available() > 0) {
            int t = in.readUnsignedByte();
            Object value = readValue(in);
            if (t == tag) {
                return value;
            }
        }
        return null;
    }

    /**
     * The number stored under tag; 0 when it is missing and not required. A missing required
     * value throws.
     */
    public final long readNumber(int tag, boolean required) throws IOException {
        Object value = read(tag);
        if (value == null) {
            if (required) {
                throw new IOException("missing " + tag);
            }
            return 0L;
        }
        return ((Integer) value).intValue();
    }

    /** The string stored under tag, or null. */
    public final String readString(int tag) throws IOException {
        return (String) read(tag);
    }

    /** The bytes stored under tag, or null. */
    public final byte[] readBytes(int tag) throws IOException {
        return (byte[]) read(tag);
    }

    /** The Vector stored under tag, or null. */
    public final Vector readVector(int tag) throws IOException {
        return (Vector) read(tag);
    }
}
