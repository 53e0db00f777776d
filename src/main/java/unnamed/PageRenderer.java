package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a FormPage. It keeps the viewport size, the area that needs redrawing, and the scroll
 * that has not been drawn yet.
 */
public final class PageRenderer {

	private int width;
	private int height;
	/** Union of the areas invalidated since the last paint; null when none. */
	private Rect dirty;
	/** Pixels scrolled since the last paint (positive: the content moved up). */
	private int scrolled;

	public final void resize(int width, int height) {
		this.width = width;
		this.height = height;
		dirty = new Rect(0, 0, width, height);
	}

	/**
	 * r is in screen coordinates.
	 */
	public final void invalidate(Rect r) {
		if (r == null) {
			return;
		}
		if (dirty == null) {
			dirty = new Rect(r);
		} else {
			int x1 = Math.min(dirty.x, r.x);
			int y1 = Math.min(dirty.y, r.y);
			int x2 = Math.max(dirty.x + dirty.width, r.x + r.width);
			int y2 = Math.max(dirty.y + dirty.height, r.y + r.height);
			dirty.setBounds(x1, y1, x2 - x1, y2 - y1);
		}
	}

	public final void scroll(int dy) {
		scrolled += dy;
	}

	public final void paint(Graphics g, FormPage page) {
		scrolled = 0;
		dirty = null;
	}
}
