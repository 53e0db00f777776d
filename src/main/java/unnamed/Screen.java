package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens shown on the DisplayCanvas.
 */
public abstract class Screen {

    protected DisplayCanvas canvas;
    protected Rect bounds;
    public DialogScreen owner;
    protected Widgets header;

    public Screen() {
        canvas = DisplayCanvas.current();
    }

    public Screen(String title, Dialogs dialogs) {
        this();
        header = new Widgets(title);
    }

    protected void paint(Graphics g) {
    }

    public void layout(int x, int y, int width, int height) {
    }

    public boolean onEvent(InputEvent event) {
        return false;
    }

    public void handleKey(int key) {
    }

    public void onCommand(int command, int data) {
    }

    public void onEnter(EnterParams params) {
    }

    public void onShow() {
    }

    protected void onHide() {
    }

    public void hideScreen() {
    }

    public boolean isIdle() {
        return true;
    }

    public void release() {
    }

    public void close() {
    }

    public void showMessage(String message, boolean flag) {
    }

    protected void requestRepaint() {
        canvas.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
