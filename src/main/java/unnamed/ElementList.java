package unnamed;

/**
 * A growable array. In mode 1 it is a byte buffer (append, toByteArray); otherwise it is a list
 * of objects (add, insert, elementAt). size() counts bytes or objects accordingly.
 */
public final class ElementList {

	private final byte mode;
	/** Extra room added on each growth; at least 16. */
	private final int increment;
	private Object[] items;
	private byte[] bytes;
	private int count;

	public ElementList() {
		this((byte) 0, 16);
	}

	public ElementList(byte mode) {
		this(mode, 16);
	}

	public ElementList(byte mode, int increment) {
		this.mode = mode;
		this.increment = increment < 16 ? 16 : increment;
	}

	public final int size() {
		return count;
	}

	public final void ensureCapacity(int capacity) {
		if (mode == 1) {
			if (bytes == null || bytes.length < capacity) {
				byte[] grown = new byte[capacity];
				if (bytes != null) {
					System.arraycopy(bytes, 0, grown, 0, count);
				}
				bytes = grown;
			}
		} else if (items == null || items.length < capacity) {
			Object[] grown = new Object[capacity];
			if (items != null) {
				System.arraycopy(items, 0, grown, 0, count);
			}
			items = grown;
		}
	}

	private void grow(int needed) {
		int capacity = mode == 1 ? (bytes == null ? 0 : bytes.length) : (items == null ? 0 : items.length);
		if (needed > capacity) {
			int next = capacity + increment;
			ensureCapacity(next > needed ? next : needed);
		}
	}

	public final void append(byte[] data, int offset, int length) {
		if (data == null || length <= 0) {
			return;
		}
		grow(count + length);
		System.arraycopy(data, offset, bytes, count, length);
		count += length;
	}

	public final byte[] toByteArray() {
		return toByteArray(0, count);
	}

	/**
	 * A length past the end is cut at the end.
	 */
	public final byte[] toByteArray(int offset, int length) {
		if (length > count - offset) {
			length = count - offset;
		}
		if (length < 0) {
			length = 0;
		}
		byte[] out = new byte[length];
		if (length > 0) {
			System.arraycopy(bytes, offset, out, 0, length);
		}
		return out;
	}

	public final Object elementAt(int index) {
		if (index < 0 || index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return items[index];
	}

	/**
	 * The item is in place before the size counts it, so a reader on another thread never sees
	 * an empty slot.
	 */
	public final void add(Object o) {
		grow(count + 1);
		items[count] = o;
		count++;
	}

	/** An index past the end appends (the HOT layout inserts after the last element that way). */
	public final void insert(int index, Object o) {
		if (index < 0) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		if (index > count) {
			index = count;
		}
		grow(count + 1);
		System.arraycopy(items, index, items, index + 1, count - index);
		items[index] = o;
		count++;
	}

	public final void set(int index, Object o) {
		if (index < 0 || index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		items[index] = o;
	}

	public final Object remove(int index) {
		Object o = elementAt(index);
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		items[--count] = null;
		return o;
	}

	/**
	 * Compares with equals, like Vector; -1 when absent.
	 */
	public final int indexOf(Object o) {
		for (int i = 0; i < count; i++) {
			if (o == null ? items[i] == null : o.equals(items[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Empties the list and releases its storage.
	 */
	public final void clear() {
		count = 0;
		items = null;
		bytes = null;
	}

	/**
	 * Empties the list but keeps its storage for reuse.
	 */
	public final void flush() {
		if (items != null) {
			for (int i = 0; i < count; i++) {
				items[i] = null;
			}
		}
		count = 0;
	}

	/**
	 * Shrinks the storage to the current size.
	 */
	public final void trim() {
		if (mode == 1) {
			if (bytes != null && bytes.length > count) {
				bytes = toByteArray();
			}
		} else if (items != null && items.length > count) {
			Object[] exact = new Object[count];
			System.arraycopy(items, 0, exact, 0, count);
			items = exact;
		}
	}
}
