package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message shown over a screen. style 6 adds a check box with a tip; type is one of the Dialogs
 * kinds. The left soft key or FIRE answers OK, the right soft key Cancel. When it closes, the box
 * clears its owner's dialog and calls the owner's command with its type and the answer (1 OK with
 * the check box ticked, 0 OK, -1 Cancel). A box that is not modal also closes on any other key.
 */
public final class MessageBox {

    private DisplayCanvas canvas;
    private String text;
    private int style;
    private int type;
    private boolean modal;
    private String tip;
    private boolean focused;
    private boolean checked;
    private DialogScreen owner;
    /** Where it was last painted; pointer input is tested against it. */
    private Rect area = new Rect();
    private int checkTop;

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
        Screen current = canvas.getCurrent();
        if (current instanceof DialogScreen) {
            owner = (DialogScreen) current;
        }
    }

    public final int getType() {
        return type;
    }

    /** Whether the box asks (OK and Cancel) rather than tells (OK only). */
    public final boolean isQuestion() {
        return type == Dialogs.TYPE_CONFIRM || type == Dialogs.deleteConfirm || type == Dialogs.restartConfirm
                || type == Dialogs.optionalUpdateAction || type == Dialogs.forcedUpdateAction;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Paints the box with its bottom edge at y.
     */
    public final void paintAt(int y, Graphics g) {
        Font font = UiStyle.font();
        int width = canvas.getWidth() - 16;
        Vector lines = ByteUtils.wrapText(text == null ? "" : text, font, width - 12, -1);
        int lineHeight = font.getHeight() + 2;
        int height = lines.size() * lineHeight + 12;
        if (style == 6) {
            height += lineHeight + 4;
        }
        area.setBounds(8, y - height - 4, width, height);
        Widgets.drawBox(area.x, area.y, area.width, area.height, UiStyle.colors[7],
                focused ? UiStyle.colors[49] : UiStyle.colors[48], g);
        g.setFont(font);
        g.setColor(UiStyle.colors[8]);
        int ty = area.y + 6;
        for (int i = 0; i < lines.size(); i++) {
            g.drawChars((char[]) lines.elementAt(i), 0, ((char[]) lines.elementAt(i)).length, area.x + 6, ty,
                    Graphics.TOP | Graphics.LEFT);
            ty += lineHeight;
        }
        if (style == 6) {
            checkTop = ty + 2;
            int box = font.getHeight() - 4;
            Widgets.drawBox(area.x + 6, checkTop + 2, box, box, 0xFFFFFF, UiStyle.colors[48], g);
            if (checked) {
                g.setColor(UiStyle.colors[50]);
                g.fillRect(area.x + 9, checkTop + 5, box - 6, box - 6);
            }
            g.setColor(UiStyle.colors[8]);
            g.drawString(tip == null ? "" : tip, area.x + 12 + box, checkTop, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true when the event was used.
     */
    public final boolean handleInput(InputEvent event) {
        if (event.getType() == 257) {
            int key = event.x;
            int action = canvas.gameAction(key);
            if (DisplayCanvas.isMenuKey(key) || action == DisplayCanvas.FIRE) {
                close(checked ? 1 : 0);
            } else if (canvas.isBackKey(key)) {
                close(isQuestion() ? -1 : 0);
            } else if (style == 6 && (action == DisplayCanvas.UP || action == DisplayCanvas.DOWN || key == '#')) {
                checked = !checked;
                canvas.refresh();
            } else if (!modal) {
                close(0);
                return false;
            }
            return true;
        }
        if (event.getType() == 262) {
            if (style == 6 && area.contains(event.x, event.y) && event.y >= checkTop) {
                checked = !checked;
                canvas.refresh();
            } else if (event.y >= canvas.getHeight() - Widgets.footerHeight) {
                // the soft key bar: the left half answers OK, the right half Cancel
                close(event.x < canvas.getWidth() / 2 ? (checked ? 1 : 0) : (isQuestion() ? -1 : 0));
            } else if (!modal) {
                close(0);
                return false;
            }
        }
        return true;
    }

    private void close(int answer) {
        if (owner != null) {
            if (owner.dialog == this) {
                owner.dialog = null;
            }
            owner.onCommand(type, answer);
        }
        canvas.refresh();
    }
}
