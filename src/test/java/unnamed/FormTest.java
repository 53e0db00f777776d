package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Forms and WML cards of the stand-in's sample pages in the started MIDlet, driven by keys.
 */
public class FormTest {

    static StandInServer server;
    static DisplayCanvas canvas;
    static ScreenManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/pages"));
        Emulator.start("unnamed.Dialogs");
        for (int i = 0; i < 200 && (DisplayCanvas.current() == null || !(DisplayCanvas.current().getCurrent() instanceof ScreenManager)); i++) {
            Thread.sleep(50);
        }
        canvas = DisplayCanvas.current();
        manager = (ScreenManager) canvas.getCurrent();
        GlobalConfig.serverAddress = server.base() + "broker";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void key(int code) {
        manager.onEvent(new InputEvent(257, code, 0));
    }

    /** The text on screen once the page whose address starts with url is shown. */
    static String shown(String url) throws Exception {
        Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        for (int i = 0; i < 200; i++) {
            manager.paint(g);
            FormPage page = manager.browser.currentPage;
            if (page != null && page.complete && page.url != null && page.url.startsWith(url)) {
                StringBuffer text = new StringBuffer();
                for (int k = 0; k < page.page.outBuffer.size(); k++) {
                    text.append(((Element) page.page.outBuffer.elementAt(k)).getAttribute((short) 155)).append('|');
                }
                return text.toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + url);
    }

    /** Focuses the field named name (a button by its value). */
    static void focus(String name) {
        ElementList list = manager.browser.currentPage.page.outBuffer;
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            if (o instanceof SelectElement && name.equals(((SelectElement) o).name)
                    || o instanceof InputElement && name.equals(((InputElement) o).value)) {
                assertTrue(manager.browser.currentPage.focusItem((Element) o));
                return;
            }
        }
        fail("no field " + name);
    }

    @Test
    public void resetClearsTheTicksOfAMultipleSelect() throws Exception {
        manager.browser.loadUrl(server.base() + "forms.xhtml");
        shown(server.base() + "forms.xhtml");
        int fire = canvas.getKeyCode(Canvas.FIRE);
        focus("fruit");
        key(fire); // the popup opens on Apple
        key(canvas.getKeyCode(Canvas.DOWN));
        key(fire); // ticks Pear
        key(-6);
        focus("Reset");
        key(fire);
        focus("Send (GET)");
        key(fire);
        String text = shown(server.base() + "echo.xhtml");
        assertTrue(text, text.indexOf("colour = green") >= 0);
        assertTrue(text, text.indexOf("fruit") < 0);
    }

    @Test
    public void backIntoACardRunsOnenterbackward() throws Exception {
        manager.browser.loadUrl(server.base() + "enter.wml");
        shown(server.base() + "enter.wml");
        FormPage page = manager.browser.currentPage;
        assertTrue(page.focusItem((Element) page.items.lastElement())); // Next
        key(canvas.getKeyCode(Canvas.FIRE));
        shown(server.base() + "hello.wml");
        key(-7); // back into the card
        assertTrue(shown(server.base() + "echo.wml?entered=backward").indexOf("entered = backward") >= 0);
    }
}
