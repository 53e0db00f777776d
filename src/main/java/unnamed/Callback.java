/*
 * Declares the callbacks through which results are passed back: objects or strings with a code and
 * name, lists, key-value entries under a group, messages, responses, pairs and item vectors.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface Callback {

	public void notifyObject(int code, String name, Object result);
	public void notifyString(int code, String name, String message);
	public void notifyList(int code, Vector items);
	public void notifyKeyValue(String group, String key, String value);
	public void onMessage(String message);
	public void onResponse(String url, String type, String text, Hashtable values);
	public void onPair(String first, String second);
	public void onItems(Vector items);
}
