package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A link. group names the block the link was made for ("HOT"); it is never null.
 */
public final class LinkElement extends Element {

	public String group = "";

	public LinkElement(DataRecord owner, Hashtable attributes) {
		super(owner);
		this.attrs = attributes;
	}

	/**
	 * Turns a table of decimal attribute ids ("110") to values into the form Element keeps. Keys
	 * that are not numbers are dropped.
	 */
	public static Hashtable parseAttributes(Hashtable raw) {
		Hashtable parsed = new Hashtable(raw.size());
		Enumeration keys = raw.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			try {
				parsed.put(new Short(Short.parseShort(key)), raw.get(key));
			} catch (NumberFormatException e) {
			}
		}
		return parsed;
	}
}
