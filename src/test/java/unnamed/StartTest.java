package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.focus;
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
        homeText = Emulator.shown(Dialogs.HOME_URL, null);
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

    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** The home page shows with no key and no paint by the test: the emulator's own repaint commits and draws it. */
    @Test
    public void startShowsTheHomePageLaidOut() {
        assertTrue(homeText, homeText.indexOf("Welcome.") >= 0);
        assertTrue("the emulator's screen shows it: " + homeInk, homeInk > 100);
    }

    /**
     * Font size in the options menu is a submenu, its Large a radio item that closes the
     * menu chain: the page is laid out again from its bytes in the size chosen.
     */
    @Test
    public void fontSizeFromTheMenuLaysThePageOutAgain() throws Exception {
        Emulator.open(server.base() + "forms.xhtml");
        FormPage page = manager.browser.currentPage;
        try {
            key(-6);
            key('8'); // Font size: a submenu; the menu stays open
            assertNotNull(manager.menu);
            key('3'); // Large
            assertNull(manager.menu);
            for (int i = 0; i < 100 && manager.browser.currentPage.page.height == page.page.height; i++) {
                Thread.sleep(50);
            }
            assertTrue(manager.browser.currentPage.page.height > page.page.height);
            assertEquals(2, manager.browser.currentPage.fontSize);
        } finally {
            AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = 1;
        }
        key(-6);
        key(-7); // back closes the menu
        assertNull(manager.menu);
    }

    /**
     * In the options menu a tap on the soft key bar acts as the soft key under it: right closes (a
     * submenu first), left chooses; a press on the page released on the bar closes the menu.
     */
    @Test
    public void softKeyBarTapsCloseAndChooseInTheMenu() throws Exception {
        int bar = manager.bounds.height - 2;
        key(-6);
        key('8'); // Font size: its submenu opens
        manager.onEvent(new InputEvent(260, manager.bounds.width - 5, bar));
        manager.onEvent(new InputEvent(262, manager.bounds.width - 5, bar));
        assertNotNull("the submenu closed, the menu stays", manager.menu);
        key(canvas.getKeyCode(Canvas.UP));
        key(canvas.getKeyCode(Canvas.UP));
        key(canvas.getKeyCode(Canvas.UP)); // Downloads
        manager.onEvent(new InputEvent(260, 5, bar));
        manager.onEvent(new InputEvent(262, 5, bar));
        assertNull(manager.menu);
        assertTrue(manager.getTop() instanceof DownloadManagerScreen);
        manager.closeTop();
        key(-6);
        manager.onEvent(new InputEvent(260, manager.bounds.width - 3, 5)); // on the page
        manager.onEvent(new InputEvent(262, 5, bar));
        assertNull("a press outside the menu released on the bar closes it", manager.menu);
    }

    /** A disabled item (Forward, with no forward history and no next page) leaves the menu open. */
    @Test
    public void disabledItemDoesNothing() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        key(-6);
        key('3'); // Forward: there is no forward history
        assertNotNull("the menu stays", manager.menu);
        key(-7); // closes it
    }

    /** A tap on the first row of the options menu, which scrolls at the large font, below its scroll strip. */
    @Test
    public void pointerOnScrolledMenuSkipsTheScrollStrip() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        try {
            key(-6);
            key('8');
            key('3'); // Large
            key(-6);
            // the menu stands on the soft key bar; the last pixel row of its first item (Open
            // URL), which lies below the 6 px strip
            int y = manager.bounds.height - Widgets.footerHeight - manager.menu.getHeight() + 6 + UiStyle.font().getHeight() + 2 + AppState.fontSize - 1;
            manager.onEvent(new InputEvent(260, 12, y));
            manager.onEvent(new InputEvent(262, 12, y));
            TextBox editor = (TextBox) Emulator.phone(TextBox.class);
            Emulator.command(editor, ResourceText.get("qtj_game_back"));
        } finally {
            AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = 1;
        }
    }

    /**
     * Tools, Symbols on a field: the arrow keys move, the left soft key inserts; a tap on the
     * cursor cell inserts too, also after a drag that ended outside the grid; a tap on the soft key
     * bar inserts (left) or goes back (right).
     */
    @Test
    public void symbolFromThePickerGoesIntoTheFocusedField() throws Exception {
        Emulator.open(server.base() + "forms.xhtml");
        focus("name");
        key(-6);
        key('7'); // Tools
        key('3'); // Symbols
        assertNull(manager.menu);
        key(canvas.getKeyCode(Canvas.RIGHT)); // '.' -> ','
        key(-6); // insert
        assertEquals("Ann,", manager.browser.getInputValue());

        key(-6);
        key('7');
        key('3');
        CharPicker picker = (CharPicker) Emulator.field(manager, "picker");
        int cx = picker.bounds.x + picker.bounds.width / 2;
        int cy = picker.bounds.y + 10;
        manager.onEvent(new InputEvent(260, cx, cy));
        manager.onEvent(new InputEvent(261, cx, cy));
        manager.onEvent(new InputEvent(262, 1, 1));
        assertEquals("a drag picks nothing", "Ann,", manager.browser.getInputValue());
        manager.onEvent(new InputEvent(260, cx, cy));
        manager.onEvent(new InputEvent(262, cx, cy));
        assertNull(Emulator.field(manager, "picker"));
        assertEquals(5, manager.browser.getInputValue().length());

        int bar = manager.bounds.height - 2;
        key(-6);
        key('7');
        key('3');
        manager.onEvent(new InputEvent(260, 5, bar));
        manager.onEvent(new InputEvent(262, 5, bar)); // insert
        assertEquals(6, manager.browser.getInputValue().length());
        key(-6);
        key('7');
        key('3');
        manager.onEvent(new InputEvent(260, manager.bounds.width - 5, bar));
        manager.onEvent(new InputEvent(262, manager.bounds.width - 5, bar)); // back
        assertNull(Emulator.field(manager, "picker"));
        assertEquals(6, manager.browser.getInputValue().length());
    }

    /** A login submitted on a site is filled in again by Fire on the empty user field of its next login form. */
    @Test
    public void submittedLoginIsOfferedAgainOnTheSameSite() throws Exception {
        Emulator.open(server.base() + "signin.xhtml");
        focus("user");
        manager.browser.setFieldText("ann");
        focus("pass");
        manager.browser.setFieldText("secret");
        focus("Go");
        assertTrue(Emulator.shown(server.base() + "echo.xhtml", () -> key(fire())).indexOf("user = ann") >= 0);

        Emulator.open(server.base() + "signin.xhtml");
        focus("user");
        key(fire());
        assertEquals("ann", manager.browser.getLoginValues()[0]);
        assertEquals("secret", manager.browser.getLoginValues()[1]);
    }

    /** Tools, Select text, moved to the right and copied: the clipboard holds the text, the box says so. */
    @Test
    public void selectedTextIsCopiedToTheClipboard() throws Exception {
        Emulator.open(server.base() + "hello.wml");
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

    /** The tel:, wtai: and sms: links of hello.wml reach the phone (MIDlet.platformRequest). */
    @Test
    public void phoneLinksReachThePlatform() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        String[] links = { "Call", "Call (WTAI)", "Text" };
        String[] asked = { "tel:5550100", "tel:5550101", "sms:5550102?body=Hi" };
        for (int k = 0; k < links.length; k++) {
            focus(links[k]);
            key(fire());
            String notice = "MIDlet requests that the device handle the following URL: " + asked[k];
            for (int i = 0; i < 100 && !notices.contains(notice); i++) {
                Thread.sleep(50);
            }
            assertTrue(notices.toString(), notices.contains(notice));
        }
    }
}
