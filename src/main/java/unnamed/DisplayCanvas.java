package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas the screens draw on. UP, DOWN, LEFT, RIGHT and FIRE are Canvas' game actions.
 */
public class DisplayCanvas extends Canvas {

    private static DisplayCanvas instance;

    public DisplayCanvas() {
        instance = this;
    }

    public static DisplayCanvas current() {
        return instance;
    }

    /**
     * The whole drawing area, as a new Rect.
     */
    public Rect getClipRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public Screen getCurrent() {
        return null;
    }

    protected void paint(Graphics g) {
    }

    public void show(Displayable displayable) {
    }

    public void show(Displayable displayable, boolean keepScreen) {
    }

    public void goBack() {
    }

    public void onMenuClosed() {
    }

    public void refresh() {
        repaint();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }

    /** Digits, '*' and '#'. */
    public static boolean isDialKey(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }

    public boolean isCommandKey(int keyCode) {
        return false;
    }

    /** The right soft key. */
    public boolean isBackKey(int keyCode) {
        return keyCode == -7;
    }

    public boolean isCancelKey(int keyCode) {
        return false;
    }
}
