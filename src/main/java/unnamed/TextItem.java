/*
 * Holds a type byte and a text string.
 */
package unnamed;

public final class TextItem {

	
	public byte type;
	public String text;
	
	public TextItem(SelectElement element) {}
}
