package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens shown on the DisplayCanvas. A screen hosted by a ScreenManager (owner) gets
 * its events and paints through it; a screen shown by itself is the canvas' current screen.
 */
public abstract class Screen {

    protected DisplayCanvas canvas;
    protected Rect bounds;
    public DialogScreen owner;
    /** The title bar the owner draws above the screen. */
    protected Widgets header;

    public Screen() {
        canvas = DisplayCanvas.current();
        bounds = canvas == null ? new Rect() : canvas.getClipRect();
    }

    public Screen(String title, Dialogs dialogs) {
        this();
        header = new Widgets(title);
    }

    protected void paint(Graphics g) {
    }

    public void layout(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
    }

    /**
     * Returns true when the event was used; the owner handles the rest.
     */
    public boolean onEvent(InputEvent event) {
        return false;
    }

    public void handleKey(int key) {
    }

    public void onCommand(int command, int data) {
    }

    /** Called once when the screen is opened, before it is first laid out. */
    public void onEnter(EnterParams params) {
    }

    public void onShow() {
    }

    protected void onHide() {
    }

    /**
     * Redraws the screen after its content changed.
     */
    public void hideScreen() {
        requestRepaint();
    }

    public boolean isIdle() {
        return true;
    }

    public void release() {
    }

    /**
     * Leaves the screen: its owner drops it.
     */
    public void close() {
        if (owner instanceof ScreenManager) {
            ((ScreenManager) owner).closeChild(this);
        }
    }

    /**
     * A message box over the owner; modal keeps it until it is answered.
     */
    public void showMessage(String message, boolean modal) {
        if (owner != null) {
            owner.showMessage(message, modal);
        }
    }

    protected void requestRepaint() {
        canvas.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
