package unnamed;

/**
 * The look of the page view: colours from UiStyle.colors, extra line spacing, and the highlight
 * and busy states.
 */
public final class Theme {

	/** Pixels added to a font height to give a line height. */
	private int spacing;
	private boolean highlight = true;
	private boolean busy;

	public final int backgroundColor() {
		return UiStyle.colors[0];
	}

	public final int lineSpacing() {
		return spacing;
	}

	/**
	 * Whether the focus is drawn highlighted; it is from the start.
	 */
	public final void setHighlight(boolean on) {
		highlight = on;
	}

	public final boolean isHighlight() {
		return highlight;
	}

	public final void setBusy(boolean on) {
		busy = on;
	}

	/**
	 * The fill colour of a highlighted item; one colour, whatever the flags.
	 */
	public final int highlightColor(boolean focused, boolean pressed, boolean link, boolean enabled) {
		return UiStyle.colors[50];
	}
}
