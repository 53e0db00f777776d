package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.find;
import static unnamed.Emulator.focus;
import static unnamed.Emulator.key;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

import unnamed.stubs.StandInServer;

/**
 * Forms, selection, pointer and element info in the started MIDlet's browser, driven by keys and
 * pointer through its screen, on the stand-in's sample pages as the program loads and lays them
 * out; what a submit sends is the request the browser made, and the echo page shows what came.
 */
public class PageTest {

    static StandInServer server;
    static ScreenManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        manager = Emulator.manager();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void fire() {
        key(DisplayCanvas.current().getKeyCode(Canvas.FIRE));
    }

    static void pointer(int type, int x, int y) {
        manager.onEvent(new InputEvent(type, x, y));
    }

    /** The request the browser made last, as its history holds it. */
    static HistoryEntry sent() {
        return (HistoryEntry) manager.browser.history.lastElement();
    }

    /** Fire on the focused submit; the echo page's text once it shows. */
    static String submit(String echo) throws Exception {
        return Emulator.shown(server.base() + echo, PageTest::fire);
    }

    /** Opens the select's popup with Fire, moves the highlight to row and picks it. */
    static void pick(String select, int row) {
        focus(select);
        fire();
        assertEquals(102, manager.browser.state);
        SelectElement s = (SelectElement) find(select);
        while (s.highlighted < row) key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        while (s.highlighted > row) key(DisplayCanvas.current().getKeyCode(Canvas.UP));
        fire();
    }

    @Test
    public void formSubmitsByGetPostAndMultipartAndResets() throws Exception {
        Browser b = manager.browser;
        Emulator.open(server.base() + "forms.xhtml");
        focus("name");
        b.setFieldText("changed");
        focus("news");
        fire();
        pick("colour", 0);
        // a multiple select: Fire ticks the highlighted option, the left soft key closes the popup keeping the ticks
        pick("fruit", 1);
        key(-6);
        focus("Reset"); // clears the ticks too
        fire();
        assertEquals("Ann", ((InputElement) find("name")).value);
        assertTrue(((InputElement) find("news")).checked);
        pick("fruit", 0);
        assertEquals(102, b.state);
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        fire();
        key(-6);
        assertEquals(101, b.state);
        focus("Send (GET)");
        submit("echo.xhtml");
        assertEquals("GET", sent().method);
        assertEquals(server.base() + "echo.xhtml?name=Ann&pwd=&age=&from=forms&news=yes&size=l&colour=green&fruit=apple&fruit=plum&note=Hello",
                sent().url);

        Emulator.open(server.base() + "forms.xhtml");
        focus("user");
        b.setFieldText("ann");
        focus("Send (POST)");
        String text = submit("echo.xhtml");
        assertEquals("POST", sent().method);
        assertEquals("user=ann&password=", new String(sent().body, "UTF-8"));
        assertTrue(text, text.indexOf("user = ann") >= 0);

        Emulator.open(server.base() + "forms.xhtml");
        focus("Send (multipart)");
        text = submit("echo.xhtml");
        assertTrue(text, text.indexOf("title = A file") >= 0 && text.indexOf("file = , 0 bytes") >= 0);
        assertTrue(new String(sent().body, "UTF-8").trim().endsWith("--"));
    }

    @Test
    public void wmlGoSendsPostfieldsWithVariablesAndNumbersEditInline() throws Exception {
        Emulator.open(server.base() + "form.wml");
        focus("pin");
        fire();
        assertEquals("a format with 'N' edits inline", 103, manager.browser.state);
        for (char c = '1'; c <= '5'; c++) {
            key(c);
        }
        assertEquals("format 4N takes four digits", "1234", ((InputElement) find("pin")).value);
        fire();
        pick("colour", 1);
        focus("Send");
        String text = submit("echo.wml");
        assertEquals(server.base() + "echo.wml?via=get&name=Bob&b=Bob", sent().url);
        assertEquals("POST", sent().method);
        assertEquals("who=Bob&colour=blue&city=Paris&pin=1234", new String(sent().body, "UTF-8"));
        assertTrue(text, text.indexOf("pin = 1234") >= 0);
    }

    /**
     * Tools, Select text from the focus (the logo) down two lines and three characters to the
     * right: the emulator's screen shows the paragraph's first line marked to its end, the second
     * up to the third character, the third not.
     */
    @Test
    public void selectionRunsAcrossLinesAndIsPainted() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        key('*');
        key(-6);
        key('7'); // Tools
        key('1'); // Select text
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN)); // the paragraph's first line
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN)); // its second
        for (int i = 0; i < 3; i++) {
            key(DisplayCanvas.current().getKeyCode(Canvas.RIGHT));
        }
        Element para = find("Hello from");
        assertTrue("the paragraph wraps", para.parts.length > 2);
        Font font = AppState.getFont(manager.browser.currentPage.fontSize);
        int[] ends = { font.stringWidth(FormPage.getItemText(para, 0)),
                font.substringWidth(FormPage.getItemText(para, 1), 0, 3), 0 };
        try {
            for (int n = 0; n < 100 && !Arrays.equals(ends, marked(para)); n++) {
                Thread.sleep(50);
            }
            assertArrayEquals(ends, marked(para));
        } finally {
            key(-7); // Cancel
        }
    }

    /**
     * For the first three lines of e, the width marked as selected on the emulator's screen, in
     * each line's top pixel row (above the letters).
     */
    static int[] marked(Element e) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] widths = new int[3];
        int[] row = new int[screen.getWidth()];
        for (int k = 0; k < widths.length; k++) {
            int y = e.parts[k].y + manager.browser.currentPage.scrollY;
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int i = 0; i < row.length; i++) {
                widths[k] += (row[i] & 0xFFFFFF) == 0xB4D5FF ? 1 : 0;
            }
        }
        return widths;
    }

    @Test
    public void pointerTapFollowsALinkDragScrollsAndTapsPickInThePopup() throws Exception {
        Emulator.open(server.base() + "forms.xhtml");
        Browser b = manager.browser;
        assertTrue("the page is longer than the view", b.currentPage.contentHeight > b.currentPage.viewHeight + 40);
        pointer(260, 100, 100);
        pointer(261, 100, 60);
        pointer(262, 100, 60);
        assertEquals(-40, b.currentPage.scrollY);

        SelectElement s = (SelectElement) find("colour");
        focus("colour");
        fire();
        b.paint(Image.createImage(176, 208).getGraphics());
        int y = s.popupBounds.y + b.currentPage.scrollY + s.rowHeight / 2;
        pointer(260, s.popupBounds.x + 5, y);
        pointer(262, s.popupBounds.x + 5, y);
        assertEquals("the tapped row is chosen", 0, s.selectedIndex);
        assertEquals(101, b.state);

        key('#');
        Element link = find("All samples");
        Emulator.shown(server.base() + "index.wml", () -> {
            pointer(260, link.x + 2, link.y + 2 + b.currentPage.scrollY);
            pointer(262, link.x + 2, link.y + 2 + b.currentPage.scrollY);
        });
    }

    /** Tools, Element info on a link and on a password field: the phone's form describes them. */
    @Test
    public void elementInfoDescribesALinkAndAField() throws Exception {
        Emulator.open(server.base() + "forms.xhtml");
        String[] names = { "All samples", "pwd" };
        String[] kinds = { "qtj_info_kind_1", "qtj_info_kind_5" };
        for (int i = 0; i < names.length; i++) {
            focus(names[i]);
            key(-6);
            key('7'); // Tools
            key('2'); // Element info
            Form form = (Form) Emulator.phone(Form.class);
            String info = ((StringItem) form.get(0)).getText();
            assertTrue(info, info.indexOf(ResourceText.get(kinds[i])) >= 0);
            assertEquals(i == 0, info.indexOf(server.base() + "index.wml") >= 0);
            Emulator.command(form, ResourceText.get("qtj_game_back"));
            Emulator.phone(DisplayCanvas.class);
        }
    }
}
