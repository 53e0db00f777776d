/*
 * Draws the shared pieces of the screens with colours taken from UiStyle.colors: a header bar,
 * soft-key bar, text field, button, list, scroll bar, tiled panel and outlined boxes. The static
 * heights are derived from the UI font, and screens use them to lay out content between the header
 * and the footer. An instance only keeps a title; its paint draws the header through drawTitle
 * and, when focused, adds the double outline from drawFocus. The helpers that narrow the clip
 * restore the previous one before they return, so callers can keep drawing afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for the screens, and the header bar a screen carries.
 */
public final class Widgets {

    /**
     * Both bars are the font height plus 6, so text drawn 3 px down has 3 px above and below. With
     * a 16 px font each bar is 22 px. These values are computed once, when the class is
     * initialized.
     */
    public static int headerHeight = UiStyle.font().getHeight() + 6;
    public static int footerHeight = UiStyle.font().getHeight() + 6;
    /** Top of a screen's content below the header bar. */
    public static int topOffset = headerHeight;
    /** Room kept free above the bottom of the screen (the soft key bar). */
    public static int bottomMargin = footerHeight;
    public static int titleStyle = 0;

    private String title;
    private boolean flag;

    public Widgets(String title) {
        this.title = title;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }

    public static void signal(byte kind, int value) {
    }

    /**
     * Draws this title bar across the top; focused marks it as holding the focus.
     */
    public final void paint(int width, boolean focused, Graphics g) {
        drawTitle(title, 0, 0, width, titleStyle, g);
        if (focused) {
            // The outline covers the whole header, using the same height that drawTitle fills.
            drawFocus(0, 0, width, headerHeight, g);
        }
    }

    public static void drawTitle(String text, int x, int y, int width, int style, Graphics g) {
        g.setColor(UiStyle.colors[50]);
        g.fillRect(x, y, width, headerHeight);
        g.setColor(UiStyle.colors[9]);
        g.setFont(UiStyle.font());
        // The HCENTER anchor at x + width/2 centres the text over the bar's width.
        g.drawString(text, x + width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawTextField(String text, String hint, Font font, int x, int y, int width, int height, int constraints, boolean password, boolean border, boolean background, boolean focused, Graphics g) {
        if (background) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
        if (border) {
            g.setColor(UiStyle.colors[48]);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // The hint is drawn only when text is null or empty. When neither exists, only the
        // background and border are drawn.
        String shown = text != null && text.length() > 0 ? text : hint;
        if (shown == null) {
            return;
        }
        // The clip is inset 2 px on each side so long text is cut inside the border. Restoring it
        // keeps the narrowed clip from affecting later drawing.
        Rect clip = ByteUtils.saveClip(g);
        g.clipRect(x + 2, y, width - 4, height);
        g.setFont(font);
        g.setColor(UiStyle.colors[1]);
        // Vertically centred: a height of 30 with a 16 px font puts the text at y + 7.
        g.drawString(shown, x + 3, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        ByteUtils.restoreClip(clip, g);
    }

    public static void drawFocus(int x, int y, int width, int height, Graphics g) {
        g.setColor(UiStyle.colors[49]);
        // drawRect covers width + 1 pixels, so width - 1 keeps the outline inside the area. The
        // second, inset rectangle makes it 2 px thick.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    public static void drawButton(boolean focused, int x, int y, int width, int height, String text, Graphics g) {
        // A focused button takes the header bar's fill and text colours.
        drawBox(x, y, width, height, focused ? UiStyle.colors[50] : UiStyle.colors[7], UiStyle.colors[48], g);
        g.setColor(focused ? UiStyle.colors[9] : UiStyle.colors[1]);
        g.setFont(UiStyle.font());
        g.drawString(text, x + width / 2, y + (height - UiStyle.font().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A 4 px bar ending at x right, from y over height, for a view at pos of total.
     */
    public static void drawScrollBar(int pos, int total, int right, int y, int height, Graphics g) {
        // No bar is drawn when the content fits. This also keeps total - height from being zero in
        // the division below.
        if (total <= height || height <= 0) {
            return;
        }
        // The thumb is proportional to the visible share, at least 8 px. With height 100 and total
        // 400 it is 25 px; pos 150 gives top = y + 150 * 75 / 300 = y + 37.
        int thumb = Math.max(8, height * height / total);
        // pos is clamped to 0..total-height, and the product is computed in long so it cannot
        // overflow.
        int top = y + (int) ((long) Math.max(0, Math.min(pos, total - height)) * (height - thumb) / (total - height));
        g.setColor(UiStyle.colors[52]);
        g.fillRect(right - 4, y, 4, height);
        g.setColor(UiStyle.colors[50]);
        g.fillRect(right - 4, top, 4, thumb);
    }

    public static void drawSoftKeys(Rect bounds, String left, String right, Graphics g) {
        // The bar sits at the bottom of bounds, footerHeight tall.
        int y = bounds.y + bounds.height - footerHeight;
        g.setColor(UiStyle.colors[50]);
        g.fillRect(bounds.x, y, bounds.width, footerHeight);
        g.setColor(UiStyle.colors[9]);
        g.setFont(UiStyle.font());
        if (left != null) {
            g.drawString(left, bounds.x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, bounds.x + bounds.width - 3, y + 3, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Rows of font height + 4 until the first null entry; row sel is highlighted.
     */
    public static void drawList(String[] items, Font font, int sel, int x, int y, int width, Graphics g) {
        // A sel outside the drawn rows highlights nothing.
        int rowHeight = font.getHeight() + 4;
        g.setFont(font);
        for (int i = 0; i < items.length && items[i] != null; i++) {
            int ry = y + i * rowHeight;
            if (i == sel) {
                g.setColor(UiStyle.colors[50]);
                g.fillRect(x, ry, width, rowHeight);
                g.setColor(UiStyle.colors[9]);
            } else {
                g.setColor(UiStyle.colors[1]);
            }
            g.drawString(items[i], x + 3, ry + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Tiles image across the area; nothing when there is no image.
     */
    public static void drawPanel(Image image, int x, int y, int width, int height, boolean stretch, boolean vertical, Graphics g) {
        // Without the width check, a zero-width image would never advance ix.
        if (image == null || image.getWidth() <= 0) {
            return;
        }
        Rect clip = ByteUtils.saveClip(g);
        g.clipRect(x, y, width, height);
        // Copies are placed side by side along y and cut to the area by the clip.
        for (int ix = x; ix < x + width; ix += image.getWidth()) {
            g.drawImage(image, ix, y, Graphics.TOP | Graphics.LEFT);
        }
        ByteUtils.restoreClip(clip, g);
    }

    /** Outline in the current colour. */
    public static void drawBorder(int x, int y, int width, int height, Graphics g) {
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static void drawHighlight(int x, int y, int width, int height, int border, int background, int thickness, boolean rounded, Graphics g) {
        g.setColor(background);
        g.fillRect(x, y, width, height);
        g.setColor(border);
        // Each pass insets the outline by 1 px. A thickness of 2 gives two nested rectangles
        // inside the filled area.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    public static void drawBox(int x, int y, int width, int height, int fill, int border, Graphics g) {
        g.setColor(fill);
        g.fillRect(x, y, width, height);
        g.setColor(border);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
