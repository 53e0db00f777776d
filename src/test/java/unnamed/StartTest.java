package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.key;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

import unnamed.stubs.StandInServer;

/**
 * The MIDlet started headless: the browser screen with the home page, its options menu, text
 * selection and copy, login fill, phone links and the symbol picker, driven with the key and
 * pointer events the canvas hands on, against the stand-in server.
 */
public class StartTest {

    static StandInServer server;
    static DisplayCanvas canvas;
    static ScreenManager manager;
    /** What the emulator was asked to show, as it reports it (a platformRequest among them). */
    static final Vector notices = new Vector();
    static String homeText;
    static int homeInk;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/pages"));
        Message.addListener((level, title, text, thrown) -> notices.addElement(text));
        Emulator.start("unnamed.Dialogs");
        for (int i = 0; i < 200 && (DisplayCanvas.current() == null || !(DisplayCanvas.current().getCurrent() instanceof ScreenManager)); i++) {
            Thread.sleep(50);
        }
        canvas = DisplayCanvas.current();
        manager = (ScreenManager) canvas.getCurrent();
        homeText = shown(Dialogs.HOME_URL);
        // the page's top quarter as the emulator drew it, no key pressed and no paint called here
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[screen.getWidth() * screen.getHeight() / 4];
        for (int n = 0; n < 100 && homeInk <= 100; n++) {
            Thread.sleep(50);
            screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight() / 4);
            homeInk = 0;
            for (int i = 0; i < rgb.length; i++) {
                homeInk += (rgb[i] & 0xFFFFFF) != (UiStyle.colors[0] & 0xFFFFFF) ? 1 : 0;
            }
        }
        // the start's login goes to the tests' settings.txt address, where nothing answers
        for (int i = 0; i < 200 && AppState.liteStatus == 1; i++) {
            Thread.sleep(50);
        }
        GlobalConfig.serverAddress = server.base() + "broker";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The text of the page once the screen shows url, loaded and committed by the emulator's own paints. */
    static String shown(String url) throws Exception {
        for (int i = 0; i < 200; i++) {
            FormPage page = manager.browser.currentPage;
            if (page != null && page.page != null && page.complete && url.equals(manager.browser.getPageUrl())) {
                return new String(manager.browser.getPageBytes(), "UTF-8");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + url);
    }

    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** Job 1: the home page shows with no key and no paint by the test: the emulator's own repaint commits and draws it. */
    @Test
    public void startShowsTheHomePageLaidOut() {
        assertTrue(homeText, homeText.indexOf("Welcome.") >= 0);
        assertNotNull(UpdateManager.instance);
        assertTrue("the emulator's screen shows it: " + homeInk, homeInk > 100);
    }

    @Test
    public void menuOpensSubmenuAndRadioItemSetsTheFontSize() {
        key(-6);
        assertNotNull(manager.menu);
        key('8'); // Font size: a submenu; the menu stays open
        assertNotNull(manager.menu);
        key('3'); // Large: a radio item passes its value and closes the chain
        assertNull(manager.menu);
        assertEquals(2, AppState.fontSize);
        AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = 1;

        key(-6);
        key(-7); // back closes the menu
        assertNull(manager.menu);
    }

    @Test
    public void disabledItemDoesNothing() {
        FormPage page = manager.browser.currentPage;
        int entries = manager.browser.history.size();
        key(-6);
        key('3'); // Forward: there is no forward history
        assertNotNull("the menu stays", manager.menu);
        assertSame("the page stays", page, manager.browser.currentPage);
        assertEquals("nothing is loaded", entries, manager.browser.history.size());
        key(-7);
        assertNull(manager.menu);
    }

    @Test
    public void pointerOnScrolledMenuSkipsTheScrollStrip() {
        MenuList menu = new MenuList(canvas);
        final int[] picked = { -1 };
        Screen target = new Screen() {
            public void onCommand(int command, int data) {
                picked[0] = command;
            }
        };
        for (int i = 0; i < 40; i++) {
            menu.addItem(new MenuItem("Item " + i, i, target, 0));
        }
        menu.setPosition(0, 0);
        int row = UiStyle.font().getHeight() + 2 + AppState.fontSize;
        // the last pixel row of the first item, which lies below the 6 px strip
        int y = 6 + row - 1;
        menu.handleEvent(new InputEvent(260, 10, y));
        menu.handleEvent(new InputEvent(262, 10, y));
        assertEquals(0, picked[0]);
    }

    @Test
    public void pickerTapAfterReleaseOutsideTheGridPicks() {
        final boolean[] closed = { false };
        CharPicker picker = new CharPicker(new PickerListener() {
            public void onClose() {
                closed[0] = true;
            }
        });
        // a drag that ends outside the grid
        int cx = picker.bounds.x + picker.bounds.width / 2;
        int cy = picker.bounds.y + 10;
        picker.handlePointer(new InputEvent(260, cx, cy));
        picker.handlePointer(new InputEvent(261, cx, cy));
        picker.handlePointer(new InputEvent(262, 1, 1));
        assertFalse(closed[0]);
        // a tap on the cursor cell picks
        picker.handlePointer(new InputEvent(260, cx, cy));
        picker.handlePointer(new InputEvent(262, cx, cy));
        assertTrue(closed[0]);
    }

    @Test
    public void symbolFromThePickerGoesIntoTheFocusedField() throws Exception {
        Browser browser = manager.browser;
        browser.restoreDoc("<wml><card><p>Symbols<br/><input name=\"q\" value=\"a\"/></p></card></wml>".getBytes("UTF-8"));
        for (int i = 0; i < 100 && !"a".equals(browser.getInputValue()); i++) {
            browser.scrollPageUp();
            Thread.sleep(50); // parsed in the background; a font size chosen before lays the page out again
        }
        key(-6);
        key('7'); // Tools
        key('3'); // Symbols
        assertNull(manager.menu);
        key(canvas.getKeyCode(Canvas.RIGHT)); // '.' -> ','
        key(-6); // insert
        assertEquals("a,", browser.getInputValue());
    }

    /** Job 4: a login submitted on a site is filled in again by Fire on the empty user field of its next login form. */
    @Test
    public void submittedLoginIsOfferedAgainOnTheSameSite() throws Exception {
        Browser browser = loginPage();
        InputElement[] fields = browser.currentPage.loginFields();
        fields[0].setValue("ann");
        fields[1].setValue("secret");
        assertTrue(browser.currentPage.focusItem((Element) browser.currentPage.items.lastElement()));
        key(fire()); // the submit button
        assertTrue(shown(server.base() + "echo.xhtml").indexOf("ann") >= 0);

        browser = loginPage();
        assertTrue(browser.currentPage.focusItem(browser.currentPage.loginFields()[0]));
        key(fire());
        assertEquals("ann", browser.getLoginValues()[0]);
        assertEquals("secret", browser.getLoginValues()[1]);
    }

    /** The browser on a login form of the stand-in's host, laid out as a restored page. */
    static Browser loginPage() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF(server.base() + "form.html");
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
        }
        out.writeByte(1);
        manager.browser.restoreState(("<html><body><form action=\"echo.xhtml\" method=\"post\">User <input name=\"user\"/>"
                + " Password <input type=\"password\" name=\"pass\"/> <input type=\"submit\" value=\"Go\"/></form></body></html>").getBytes("UTF-8"),
                bytes.toByteArray());
        return manager.browser;
    }

    /** Job 8: Tools, Select text, moved to the right and copied: the clipboard holds the text, the box says so. */
    @Test
    public void selectedTextIsCopiedToTheClipboard() throws Exception {
        manager.load(server.base() + "hello.wml");
        shown(server.base() + "hello.wml");
        key('*');
        key(-6);
        key('7'); // Tools
        key('1'); // Select text
        key(canvas.getKeyCode(Canvas.DOWN)); // the next text
        for (int i = 0; i < 5; i++) {
            key(canvas.getKeyCode(Canvas.RIGHT));
        }
        key(-6); // copies
        TextBox box = new TextBox("", "", 100, 0);
        Clipboard.getInstance().paste(box, null);
        assertEquals("Logo\nHello", box.getString());
        assertEquals(ResourceText.get("qtj_copy_success"), Emulator.shownText());
        key(-6); // OK
    }

    /** Job 16: tel:, wtai: and sms: links of hello.wml reach the phone (MIDlet.platformRequest). */
    @Test
    public void phoneLinksReachThePlatform() throws Exception {
        manager.load(server.base() + "hello.wml?phone"); // an address of its own, so no page shown before stands for it
        shown(server.base() + "hello.wml?phone");
        String[] links = { "tel:5550100", "wtai://wp/mc;5550101", "sms:5550102?body=Hi" };
        String[] asked = { "tel:5550100", "tel:5550101", "sms:5550102?body=Hi" };
        for (int k = 0; k < links.length; k++) {
            FormPage page = manager.browser.currentPage;
            for (int i = 0; i < page.items.size(); i++) {
                Element e = (Element) page.items.elementAt(i);
                if (links[k].equals(e.getAttribute((short) 110))) {
                    assertTrue(page.focusItem(e));
                }
            }
            key(fire());
            String notice = "MIDlet requests that the device handle the following URL: " + asked[k];
            for (int i = 0; i < 100 && !notices.contains(notice); i++) {
                Thread.sleep(50);
            }
            assertTrue(notices.toString(), notices.contains(notice));
        }
    }
}
