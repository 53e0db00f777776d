package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen geometry shared by the layout code, and the rotation position of the HOT keyword block.
 */
public final class GlobalGeom {

    /** Screen width in pixels; set by AppState.setScreenSize. */
    public static int screenWidth = 176;
    /** Width available to page content in pixels; set by AppState.setScreenSize. */
    public static int contentWidth = 176;
    /** Index of the next HOT keyword pair in the keyword list; pairs start at 2. */
    public static int hotIndex = 2;

    private GlobalGeom() {
    }

    /**
     * Whether host is one of the program's own pseudo-hosts (webapp://Buffer/,
     * webapp://homepage/, appscheme://homepage/), whose content comes from the local cache.
     */
    public static boolean isLocal(String host) {
        return host != null && (host.equalsIgnoreCase("Buffer") || host.equalsIgnoreCase("homepage"));
    }

    /**
     * The widest character width of the default font, never less than 1. Text of n characters is
     * at most n * charWidth() wide.
     */
    public static byte charWidth() {
        Font font = AppState.getFont(AppState.defaultFontSize);
        int width = Math.max(font.charWidth('W'), Math.max(font.charWidth('M'), font.charWidth('\u4e2d')));
        if (width < 1) {
            width = 1;
        } else if (width > 127) {
            width = 127;
        }
        return (byte) width;
    }
}
