package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A message shown over a screen. style 1 is a plain message, 6 adds a check box with a tip;
 * type is one of the Dialogs kinds.
 */
public final class MessageBox {

    private DisplayCanvas canvas;
    private String text;
    private int style;
    private int type;
    private boolean modal;
    private String tip;
    private boolean focused;

    public MessageBox(DisplayCanvas canvas, String text, int style, int type, boolean modal) {
        this(canvas, text, style, type, modal, null);
    }

    public MessageBox(DisplayCanvas canvas, String text, int style, int type, boolean modal, String tip) {
        this.canvas = canvas;
        this.text = text;
        this.style = style;
        this.type = type;
        this.modal = modal;
        this.tip = tip;
    }

    public final int getType() {
        return type;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Paints the box with its bottom edge at y.
     */
    public final void paintAt(int y, Graphics g) {
    }

    public final boolean handleInput(InputEvent event) {
        return false;
    }
}
