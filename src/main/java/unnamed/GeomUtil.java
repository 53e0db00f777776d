package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Static helpers for text fitting, unique ids and string tests.
 */
public final class GeomUtil {

    private static int counter;

    private GeomUtil() {
    }

    /**
     * text cut so that it fits maxWidth in font, with ".." appended when cut. charWidth is the
     * average character width, used for the first guess of the length.
     */
    public static String fitText(String text, int maxWidth, Font font, int charWidth) {
        if (text == null || font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int dotsWidth = font.stringWidth("..");
        int length = charWidth > 0 ? maxWidth / charWidth : text.length();
        if (length > text.length()) {
            length = text.length();
        }
        while (length > 0 && font.substringWidth(text, 0, length) + dotsWidth > maxWidth) {
            length--;
        }
        while (length < text.length() && font.substringWidth(text, 0, length + 1) + dotsWidth <= maxWidth) {
            length++;
        }
        return text.substring(0, length) + "..";
    }

    /**
     * A token no other call in this run returns: the current time and a counter.
     */
    public static synchronized String timestamp() {
        return Long.toString(System.currentTimeMillis(), 36) + "." + (++counter);
    }

    /**
     * A fresh id, unique in this run.
     */
    public static synchronized String newId() {
        return String.valueOf(++counter);
    }

    /**
     * Whether s holds anything other than white space.
     */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }
}
