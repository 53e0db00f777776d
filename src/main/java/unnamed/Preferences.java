package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * A persistent int-keyed store on one MIDP record store. Keys are (section << 16) | index.
 * Each record holds the 4-byte big-endian key followed by the value bytes. Values are kept in
 * memory after the first access and every put is written through at once; save() closes the
 * record store so the platform flushes it, and it is opened again on the next access.
 */
public final class Preferences {

    private static Preferences instance;
    private static Preferences linkStore;
    private static Preferences fileStore;

    private final String storeName;
    private javax.microedition.rms.RecordStore store;
    /** Integer key -> byte[] value; null until loaded. */
    private Hashtable values;
    /** Integer key -> Integer record id. */
    private Hashtable recordIds;

    private Preferences(String storeName) {
        this.storeName = storeName;
    }

    /** The main settings store. */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences("prefs");
        }
        return instance;
    }

    /** The store of the quick links. */
    public static synchronized Preferences getLinkStore() {
        if (linkStore == null) {
            linkStore = new Preferences("links");
        }
        return linkStore;
    }

    /** The store of the update file list. */
    public static synchronized Preferences getFileStore() {
        if (fileStore == null) {
            fileStore = new Preferences("files");
        }
        return fileStore;
    }

    private javax.microedition.rms.RecordStore open() throws RecordStoreException {
        if (store == null) {
            store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
        }
        return store;
    }

    private void load() {
        if (values != null) {
            return;
        }
        values = new Hashtable();
        recordIds = new Hashtable();
        try {
            RecordEnumeration records = open().enumerateRecords(null, null, false);
            try {
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    byte[] record = store.getRecord(id);
                    if (record == null || record.length < 4) {
                        continue;
                    }
                    Integer key = new Integer(ByteUtils.readInt(record, 0));
                    byte[] value = new byte[record.length - 4];
                    System.arraycopy(record, 4, value, 0, value.length);
                    Integer oldId = (Integer) recordIds.get(key);
                    if (oldId != null) {
                        // a key stored twice keeps its newest record
                        if (oldId.intValue() > id) {
                            store.deleteRecord(id);
                            continue;
                        }
                        store.deleteRecord(oldId.intValue());
                    }
                    values.put(key, value);
                    recordIds.put(key, new Integer(id));
                }
            } finally {
                records.destroy();
            }
        } catch (RecordStoreException e) {
            // an unreadable store is treated as empty
        }
    }

    /**
     * Stores value under key (null removes the key). False when the record store cannot take it.
     */
    public synchronized boolean putBytes(int key, byte[] value) {
        if (value == null) {
            remove(key);
            return true;
        }
        load();
        Integer k = new Integer(key);
        byte[] record = new byte[value.length + 4];
        ByteUtils.writeInt(record, 0, key);
        System.arraycopy(value, 0, record, 4, value.length);
        try {
            Integer id = (Integer) recordIds.get(k);
            if (id != null) {
                open().setRecord(id.intValue(), record, 0, record.length);
            } else {
                recordIds.put(k, new Integer(open().addRecord(record, 0, record.length)));
            }
        } catch (RecordStoreException e) {
            return false;
        }
        values.put(k, value);
        return true;
    }

    /** The bytes stored under key, or null. */
    public synchronized byte[] getBytes(int key) {
        load();
        return (byte[]) values.get(new Integer(key));
    }

    public synchronized boolean putInt(int key, int value) {
        return putBytes(key, ByteUtils.toBytes(value));
    }

    /** The int stored under key, or 0 when unset. */
    public synchronized int getInt(int key) {
        byte[] value = getBytes(key);
        if (value == null || value.length < 4) {
            return 0;
        }
        return ByteUtils.readInt(value, 0);
    }

    public synchronized boolean putLong(int key, long value) {
        byte[] data = new byte[8];
        ByteUtils.writeInt(data, 0, value >> 32);
        ByteUtils.writeInt(data, 4, value);
        return putBytes(key, data);
    }

    public synchronized boolean putChars(int key, char[] value) {
        if (value == null) {
            return putBytes(key, null);
        }
        byte[] data = new byte[value.length << 1];
        for (int i = 0; i < value.length; i++) {
            data[i << 1] = (byte) (value[i] >> 8);
            data[(i << 1) + 1] = (byte) value[i];
        }
        return putBytes(key, data);
    }

    /** The chars stored under key, or null. */
    public synchronized char[] getChars(int key) {
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        char[] value = new char[data.length >> 1];
        for (int i = 0; i < value.length; i++) {
            value[i] = (char) (((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF));
        }
        return value;
    }

    /**
     * Stores a Vector of Strings, Integers and byte[]s (any other element is stored as its
     * toString()), as DataStream writes it. Each element keeps its type.
     */
    public synchronized boolean putVector(int key, Vector value) {
        if (value == null) {
            return putBytes(key, null);
        }
        try {
            DataStream stream = new DataStream();
            stream.writeVector(value, 0);
            return putBytes(key, stream.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The Vector stored under key, holding only the elements of the given type (1 String,
     * 2 Integer, 3 byte[]; 0 = all), or null when unset or unreadable.
     */
    public synchronized Vector getVector(int key, int type) {
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        try {
            Vector all = new DataStream(data, 0).readVector(0);
            if (all == null || type == 0) {
                return all;
            }
            Vector value = new Vector();
            for (int i = 0; i < all.size(); i++) {
                Object element = all.elementAt(i);
                if (type == 1 ? element instanceof String
                        : type == 2 ? element instanceof Integer : element instanceof byte[]) {
                    value.addElement(element);
                }
            }
            return value;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void remove(int key) {
        load();
        Integer k = new Integer(key);
        Integer id = (Integer) recordIds.remove(k);
        values.remove(k);
        if (id != null) {
            try {
                open().deleteRecord(id.intValue());
            } catch (RecordStoreException e) {
                // already gone
            }
        }
    }

    /**
     * Closes the record store so its contents are flushed; the next access opens it again.
     */
    public synchronized void save() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // nothing to flush
            }
            store = null;
        }
    }

    /**
     * Writes the store as its name, its record count, then each record as key, value length and
     * value.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        load();
        out.writeUTF(storeName);
        out.writeInt(values.size());
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            byte[] value = (byte[]) values.get(key);
            out.writeInt(key.intValue());
            out.writeInt(value.length);
            out.write(value);
        }
    }

    /** The bytes the record store can still take, 0 if unknown. */
    public synchronized int getFreeSpace() {
        try {
            return open().getSizeAvailable();
        } catch (RecordStoreException e) {
            return 0;
        }
    }
}
