/*
 * Holds a byte payload with children, type, label and buffers; appendData extends the payload and
 * getValue reads a keyed value from it through ContentLoader.
 */
package unnamed;

import java.util.Vector;

public final class DataRecord extends Element {

	public byte[] data;
	public Vector children;
	public short typeId;
	public String label;
	public byte flags = 3;
	public ElementList outBuffer = new ElementList();
	public ElementList inBuffer = new ElementList();
	public int color = 0xFFFFFF;
	
	public DataRecord() {
		super(null);
		children = new Vector();
	}
	
	/**
	 * Null or empty chunks are ignored; the first is kept as given, later ones are joined with the
	 * old bytes in a new array.
	 */
	public final void appendData(byte[] ds) {
		if (ds == null || ds.length == 0) return;
		
		if (data == null) {
			data = ds; return;
		}
		
		byte[] merged = new byte[data.length + ds.length];
		
		System.arraycopy(data, 0, merged, 0, data.length);
		System.arraycopy(ds, 0, merged, data.length, ds.length);
		
		data = merged;
	}
	
	public final int getValue(short key) {
		return ContentLoader.readValue((short) 33, key, offset, length, data);
	}
}
