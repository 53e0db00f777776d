package unnamed;

import javax.microedition.lcdui.TextBox;

/**
 * The application's own clipboard: MIDP has no system one. It holds one piece of text for the
 * whole run.
 */
public final class Clipboard {
    private static Clipboard instance;
    private String content;

    public static synchronized Clipboard getInstance() {
        if (instance == null) {
            instance = new Clipboard();
        }
        return instance;
    }

    /**
     * Replaces the held text. A null text empties the clipboard.
     */
    public final void copy(String text) {
        this.content = text;
    }

    public final boolean hasContent() {
        return this.content != null && this.content.length() > 0;
    }

    /**
     * Inserts the held text at the caret of the box. When the box cannot take all of it, only the
     * part that fits is inserted. The dialogs argument is not used.
     */
    public final void paste(TextBox box, Dialogs dialogs) {
        if (box == null || !hasContent()) {
            return;
        }
        String text = this.content;
        int room = box.getMaxSize() - box.size();
        if (room <= 0) {
            return;
        }
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        try {
            box.insert(text, box.getCaretPosition());
        } catch (IllegalArgumentException e) {
            // the box's input constraints reject the text; the box is left as it was
        }
    }
}
