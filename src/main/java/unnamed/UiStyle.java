package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The skin: palette, fonts and images shared by the screens and widgets.
 */
public final class UiStyle {

    /**
     * 0 background, 1 text, 7 menu shadow, 8 menu text, 9 selected text, 10 disabled text,
     * 48 border, 49/50 selection border and background, 52 separator, 53/54 arrow with more
     * items and without.
     */
    public static int[] colors = new int[55];

    /** 3 menu panel, 4 selection bar. */
    public static Image[] images = new Image[5];

    public static Font charFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static Font font() {
        return font;
    }

    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        g.drawString(text, x, y, anchor);
    }

    public static void drawText(char c, int x, int y, int anchor, Graphics g) {
        g.drawChar(c, x, y, anchor);
    }

    /**
     * The action a key code stands for, or -1: 144 the menu (left soft) key, 20 up, 19 down,
     * 2 left, 10 right, 21 fire.
     */
    public static int keyAction(int keyCode) {
        if (DisplayCanvas.isMenuKey(keyCode)) {
            return 144;
        }
        switch (DisplayCanvas.current().gameAction(keyCode)) {
            case Canvas.UP:
                return 20;
            case Canvas.DOWN:
                return 19;
            case Canvas.LEFT:
                return 2;
            case Canvas.RIGHT:
                return 10;
            case Canvas.FIRE:
                return 21;
            default:
                return -1;
        }
    }

    public static int getStyle() {
        return 0;
    }

    static {
        colors[0] = 0xFFFFFF;
        colors[1] = 0x000000;
        colors[7] = 0xF0F0F0;
        colors[8] = 0x000000;
        colors[9] = 0xFFFFFF;
        colors[10] = 0x999999;
        colors[48] = 0x3E3E3E;
        colors[49] = 0x0050A0;
        colors[50] = 0x0170CD;
        colors[52] = 0xC0C0C0;
        colors[53] = 0x000000;
        colors[54] = 0xC0C0C0;
    }
}
