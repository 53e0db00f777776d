package unnamed;

/**
 * One option of a SelectElement. pending is the mark a multiple select carries while its popup is
 * open.
 */
public final class SelectOption {

	public String value;
	/** The text shown for the option. */
	public String text;
	public String href;
	/** Script node id; 0 when the option has none. */
	public int scriptNode;
	public boolean selected;
	/** Whether the page chose the option; Reset puts selected back to it. */
	public boolean initial;
	public boolean pending;
}
