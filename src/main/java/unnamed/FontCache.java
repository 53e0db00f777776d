package unnamed;

import java.util.Vector;

/**
 * The installed skins, by numeric id, kept in the record store. It holds at most CAPACITY skins.
 */
public final class FontCache {

	private static final int CAPACITY = 4;
	private static final int SKINS = (9 << 16) | 2;

	private FontCache() {
	}

	/** Integer ids of the installed skins. */
	private static Vector installed() {
		Vector ids = Preferences.getInstance().getVector(SKINS, 2);
		return ids != null ? ids : new Vector();
	}

	/**
	 * The id query parameter of a skin address; -1 when it has none.
	 */
	public static int skinIdOf(String url) {
		try {
			String id = ByteUtils.queryParam("id", url);
			return id == null ? -1 : Integer.parseInt(id.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Whether there is room for the skin.
	 */
	public static boolean canInstall(int id) {
		return installed().size() < CAPACITY;
	}

	public static boolean isInstalled(int id) {
		return installed().contains(new Integer(id));
	}

	/**
	 * Records the skin whose download finished.
	 */
	public static void install(int id) {
		if (id >= 0 && !isInstalled(id) && canInstall(id)) {
			Vector ids = installed();
			ids.addElement(new Integer(id));
			Preferences.getInstance().putVector(SKINS, ids);
		}
	}
}
