package unnamed;

import java.util.Hashtable;

/**
 * One laid-out item of a page. x and y are page coordinates. An element wrapped over several
 * lines keeps one Element per line in parts. Attributes are kept by numeric id (110 href, 155
 * text, 160 value and so on).
 */
public class Element {

	/** Tag code: 3/49 link, 15 check/radio, 19 object, 21 button, 22/23 select, 30 text input, 36 image, 50 group header. */
	public int type;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean hidden;
	public boolean selectable = true;
	/** The element's slice of the page source. */
	public int offset;
	public int length;
	/** One element per line, or null when the element fits on one line. */
	public Element[] parts;
	/** The page the element belongs to. */
	public DataRecord document;
	/** Short attribute id to String value. */
	Hashtable attrs;

	public Element(DataRecord owner) {
		this.document = owner;
	}

	/**
	 * Returns null when the attribute is missing.
	 */
	public final String getAttribute(short id) {
		if (attrs == null) {
			return null;
		}
		return (String) attrs.get(new Short(id));
	}

	/**
	 * Returns Integer.MIN_VALUE when the attribute is missing or not a number.
	 */
	public final int getIntAttribute(short id) {
		String value = getAttribute(id);
		if (value == null) {
			return Integer.MIN_VALUE;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * "true" and "1" are true; anything else, or a missing attribute, is false.
	 */
	public final boolean boolAttr(short id) {
		return ByteUtils.isFlagSet(getAttribute(id));
	}

	/**
	 * A new Rect each call, so the caller may change it.
	 */
	public final Rect getBounds() {
		return new Rect(x, y, width, height);
	}

	/**
	 * True when the element or one of its parts has text (attribute 155).
	 */
	public final boolean isText() {
		if (parts == null) {
			return getAttribute((short) 155) != null;
		}
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].getAttribute((short) 155) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the text selection may start on an element that is not text.
	 */
	public final boolean isCopyable() {
		return false;
	}

	/**
	 * Visible, selectable elements of the kinds activate handles take focus.
	 */
	public final boolean isFocusable() {
		if (hidden || !selectable) {
			return false;
		}
		switch (type) {
			case 3:
			case 15:
			case 19:
			case 21:
			case 22:
			case 23:
			case 30:
			case 36:
			case 49:
			case 50:
				return true;
			default:
				return false;
		}
	}
}
