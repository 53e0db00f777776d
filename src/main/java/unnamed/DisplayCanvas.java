package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas the screens draw on. It turns key and pointer events into InputEvents for the
 * current screen and paints the screen, then its open menu and message box. UP, DOWN, LEFT, RIGHT
 * and FIRE are Canvas' game actions.
 */
public class DisplayCanvas extends Canvas {

    private static DisplayCanvas instance;

    private Display display;
    private Screen screen;
    /** What goBack returns to from a shown Displayable. */
    private Displayable backTo;
    private OffscreenBuffer buffer = new OffscreenBuffer();
    /** Painted instead of the screen while set (showSplash). */
    public Image splash;

    public DisplayCanvas(Display display) {
        instance = this;
        this.display = display;
        setFullScreenMode(true);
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
        return screen;
    }

    /**
     * Makes s the screen the canvas paints and feeds, and shows the canvas.
     */
    public void setScreen(Screen s) {
        if (screen != null && screen != s) {
            screen.onHide();
        }
        screen = s;
        s.layout(0, 0, getWidth(), getHeight());
        s.onShow();
        display.setCurrent(this);
        repaint();
    }

    protected void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        buffer.setSize(0, 0, getWidth(), getHeight());
        Graphics bg = buffer.graphics;
        if (bg == null) {
            paintScreen(g);
            return;
        }
        bg.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        paintScreen(bg);
        g.drawImage(buffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the image data over the screen for 2 s or until a key or a tap.
     */
    public void showSplash(byte[] data) {
        splash = Image.createImage(data, 0, data.length);
        new java.util.Timer().schedule(new java.util.TimerTask() {
            public void run() {
                splash = null;
                repaint();
            }
        }, 2000);
        repaint();
    }

    private void paintScreen(Graphics g) {
        if (splash != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        screen.paint(g);
        if (screen instanceof DialogScreen) {
            DialogScreen ds = (DialogScreen) screen;
            g.setClip(0, 0, getWidth(), getHeight());
            MenuList menu = ds.menu;
            if (menu != null && menu.isActive()) {
                menu.paint(g);
            }
            MessageBox box = ds.dialog;
            if (box != null) {
                box.setFocused(true);
                box.paintAt(getHeight() - Widgets.footerHeight, g);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        if (screen != null) {
            screen.layout(0, 0, w, h);
        }
    }

    protected void keyPressed(int keyCode) {
        dispatch(new InputEvent(257, keyCode, 0));
    }

    protected void keyRepeated(int keyCode) {
        dispatch(new InputEvent(257, keyCode, 0));
    }

    protected void pointerPressed(int x, int y) {
        dispatch(new InputEvent(260, x, y));
    }

    protected void pointerDragged(int x, int y) {
        dispatch(new InputEvent(261, x, y));
    }

    protected void pointerReleased(int x, int y) {
        dispatch(new InputEvent(262, x, y));
    }

    /**
     * Input is user activity: new-message polling, paused without it, goes on.
     */
    private void dispatch(InputEvent event) {
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        dispatcher.markTime();
        if (dispatcher.isPaused()) {
            dispatcher.resume();
        }
        if (splash != null) {
            splash = null;
            repaint();
        } else if (screen != null) {
            screen.onEvent(event);
        }
    }

    public void show(Displayable displayable) {
        show(displayable, true);
    }

    /**
     * Shows a system screen (TextBox, Form). goBack returns to the canvas when keepScreen is
     * set, else to what was shown before.
     */
    public void show(Displayable displayable, boolean keepScreen) {
        backTo = keepScreen ? this : display.getCurrent();
        display.setCurrent(displayable);
    }

    /**
     * From a shown system screen back to the canvas; on the canvas, the current screen steps back
     * (a child screen closes).
     */
    public void goBack() {
        if (display.getCurrent() != this) {
            display.setCurrent(backTo != null ? backTo : this);
            backTo = null;
            repaint();
        } else if (screen instanceof ScreenManager) {
            ((ScreenManager) screen).closeTop();
        }
    }

    /**
     * A menu closed itself (MenuList.close); the screen drops it after the event (ScreenManager).
     */
    public void onMenuClosed() {
        repaint();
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

    /** The clear key: it acts on the selected item (delete). */
    public boolean isCommandKey(int keyCode) {
        return keyCode == -8;
    }

    /** The right soft key. */
    public boolean isBackKey(int keyCode) {
        return keyCode == -7;
    }

    /** The left soft key, which opens menus and confirms. */
    public static boolean isMenuKey(int keyCode) {
        return keyCode == -6;
    }

    /** The clear key while a screen is being edited. */
    public boolean isCancelKey(int keyCode) {
        return keyCode == -8;
    }

    /**
     * getGameAction that answers 0 for codes the device does not know.
     */
    public int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
