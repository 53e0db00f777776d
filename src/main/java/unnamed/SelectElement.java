package unnamed;

import java.util.Vector;

/**
 * A select field and its popup. options holds SelectOptions, and TextItems for group labels.
 */
public final class SelectElement extends Element {

	public String name;
	public Vector options = new Vector();
	public boolean multiple;
	/** The chosen option, else the first; a multiple select's popup opens on it. -1 without options. */
	public byte selectedIndex = -1;
	/** The index chosen when the page was loaded. */
	public int initialIndex = -1;

	/** Popup state: the highlighted row, the first visible option and the window before it. */
	public byte highlighted = -1;
	public int top;
	/** Below 0 when the popup has not scrolled yet. */
	public int previousTop = -1;
	public byte visibleRows;
	public int rowHeight;
	/** Where the popup was last drawn, in page coordinates; set by the renderer. */
	public Rect popupBounds = new Rect();

	public SelectElement(DataRecord owner) {
		super(owner);
	}
}
