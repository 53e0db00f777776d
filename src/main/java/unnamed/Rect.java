package unnamed;

/**
 * A rectangle in pixels: x and y are the top-left corner.
 */
public final class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(Rect r) {
		this(r.x, r.y, r.width, r.height);
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The right and bottom edges are outside.
	 */
	public final boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Rectangles that only touch at an edge do not intersect.
	 */
	public final boolean intersects(Rect r) {
		return r != null && ByteUtils.rectsIntersect(x, y, width, height, r.x, r.y, r.width, r.height);
	}
}
