package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * One call of the update exchange: a function name, a servant name, a request id and named
 * values. encode gives the packet to send; decode reads such a packet.
 * Packet: a 4-byte big-endian length that counts itself, then a DataStream holding the request
 * id (tag 0), function (1), servant (2), the value names (3) and the values (4), paired by index.
 * A value is an Integer, a String, a byte[], or an UpdateResponse sent as its DataStream bytes.
 */
public final class RpcBuffer {

    private String functionName = "";
    private String servantName = "";
    private int requestId;
    private Vector names = new Vector();
    private Vector values = new Vector();

    public final void setFunctionName(String name) {
        this.functionName = name;
    }

    public final void setRequestId(int id) {
        this.requestId = id;
    }

    public final void setServantName(String name) {
        this.servantName = name;
    }

    public final void put(String name, Object value) {
        names.addElement(name);
        values.addElement(value);
    }

    /**
     * The packet, or null when it cannot be made.
     */
    public final byte[] encode() {
        try {
            Vector encoded = new Vector(values.size());
            for (int i = 0; i < values.size(); i++) {
                Object value = values.elementAt(i);
                if (value instanceof UpdateResponse) {
                    DataStream section = new DataStream();
                    ((UpdateResponse) value).writeTo(section);
                    value = section.toByteArray();
                }
                encoded.addElement(value);
            }
            DataStream body = new DataStream();
            body.writeInt(requestId, 0);
            body.writeString(functionName, 1);
            body.writeString(servantName, 2);
            body.writeVector(names, 3);
            body.writeVector(encoded, 4);
            byte[] b = body.toByteArray();
            byte[] packet = new byte[b.length + 4];
            ByteUtils.writeInt(packet, 0, packet.length);
            System.arraycopy(b, 0, packet, 4, b.length);
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a packet made by encode (the length included).
     */
    public final void decode(byte[] packet) throws IOException {
        DataStream body = new DataStream(packet, 4);
        requestId = (int) body.readNumber(0, true);
        functionName = body.readString(1);
        servantName = body.readString(2);
        names = body.readVector(3);
        values = body.readVector(4);
        if (names == null || values == null || names.size() != values.size()) {
            throw new IOException("bad packet");
        }
    }

    /**
     * The value stored under name, read as the type of prototype (an Integer or byte[] as it is,
     * or an UpdateResponse that is filled and returned); null when there is none.
     */
    public final Object get(Object prototype, String name) throws IOException {
        int index = names.indexOf(name);
        if (index < 0) {
            return null;
        }
        Object value = values.elementAt(index);
        if (prototype instanceof UpdateResponse) {
            ((UpdateResponse) prototype).readFrom(new DataStream((byte[]) value, 0));
            return prototype;
        }
        return value;
    }
}
