package unnamed;

import java.util.Hashtable;

/**
 * The running application as the page code sees it: the theme, the page renderer, the shown
 * Browser, memory use and the decoded images.
 */
public final class Platform {

	private static final Theme theme = new Theme();
	private static final PageRenderer renderer = new PageRenderer();
	/** Image key to Image. */
	private static final Hashtable images = new Hashtable();
	private static Browser current;
	private static boolean active = true;

	private Platform() {
	}

	public static Theme theme() {
		return theme;
	}

	public static PageRenderer renderer() {
		return renderer;
	}

	public static Hashtable imageCache() {
		return images;
	}

	/**
	 * The Browser on screen, or null.
	 */
	public static Browser currentBrowser() {
		return current;
	}

	/**
	 * Makes browser the one on screen.
	 */
	public static void attach(Browser browser) {
		current = browser;
	}

	/**
	 * Forgets a released Browser.
	 */
	public static void detach(Browser browser) {
		if (current == browser) {
			current = null;
		}
	}

	/**
	 * Bytes of heap in use.
	 */
	public static long memoryUsage() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}

	/**
	 * False stops drawing, after the off-screen buffer could not be allocated.
	 */
	public static void setActive(boolean on) {
		active = on;
	}

	/**
	 * When the stored copy of url (the image store) was saved; 0 when there is no copy.
	 */
	public static long timestampOf(String url) {
		ResourceEntry entry = AppState.getInstance().stores.fileStore.getEntry(url);
		return entry == null ? 0L : entry.time;
	}

	/**
	 * The stored bytes of url (the image store), or null when there is no copy.
	 */
	public static byte[] loadBytes(String url) {
		return RequestDispatcher.getInstance().getData(url);
	}
}
