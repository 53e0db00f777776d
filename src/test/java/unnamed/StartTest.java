package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet started headless: the browser screen with the home page, its options menu, message
 * boxes and the symbol picker, driven with the key and pointer events the canvas hands on.
 */
public class StartTest {

    static DisplayCanvas canvas;
    static ScreenManager manager;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("unnamed.Dialogs");
        for (int i = 0; i < 200 && (DisplayCanvas.current() == null || !(DisplayCanvas.current().getCurrent() instanceof ScreenManager)); i++) {
            Thread.sleep(50);
        }
        canvas = DisplayCanvas.current();
        manager = (ScreenManager) canvas.getCurrent();
        Browser browser = manager.browser;
        for (int i = 0; i < 100 && !(browser.hasPage() && browser.currentPage.page.outBuffer.size() > 0); i++) {
            Thread.sleep(50);
        }
    }

    static void key(int code) {
        manager.onEvent(new InputEvent(257, code, 0));
    }

    static void pointer(int type, int x, int y) {
        manager.onEvent(new InputEvent(type, x, y));
    }

    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    @Test
    public void startShowsTheHomePageLaidOut() throws Exception {
        Browser browser = manager.browser;
        assertTrue(browser.hasPage());
        assertNotNull(UpdateManager.instance);
        assertTrue(browser.currentPage.contentHeight > 0);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        manager.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int ink = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != (UiStyle.colors[0] & 0xFFFFFF)) {
                ink++;
            }
        }
        assertTrue("something is drawn", ink > 100);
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
        key(-6);
        key('3'); // Forward: there is no forward history
        assertNotNull(manager.menu);
        key(-7);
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
    public void messageBoxAnswersItsOwnerAndClears() {
        final int[] answer = { 0, 99 };
        DialogScreen owner = new DialogScreen() {
            public void onCommand(int command, int data) {
                answer[0] = command;
                answer[1] = data;
            }
        };
        canvas.setScreen(owner);
        try {
            owner.dialog = new MessageBox(canvas, "Delete?", 6, Dialogs.deleteConfirm, true, "also the file");
            owner.dialog.handleInput(new InputEvent(257, '#', 0)); // ticks the check box
            owner.dialog.handleInput(new InputEvent(257, -6, 0));
            assertNull(owner.dialog);
            assertEquals(Dialogs.deleteConfirm, answer[0]);
            assertEquals(1, answer[1]);

            owner.dialog = new MessageBox(canvas, "Again?", 1, Dialogs.restartConfirm, true);
            owner.dialog.handleInput(new InputEvent(257, -7, 0));
            assertNull(owner.dialog);
            assertEquals(-1, answer[1]);

            // a box that is not modal lets the next key through
            owner.dialog = new MessageBox(canvas, "Copied", 1, Dialogs.TYPE_ALERT, false);
            assertFalse(owner.dialog.handleInput(new InputEvent(257, '2', 0)));
            assertNull(owner.dialog);
        } finally {
            canvas.setScreen(manager);
        }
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
        for (int i = 0; i < 100 && browser.getInputValue() == null; i++) {
            browser.scrollPageUp();
            Thread.sleep(50); // a font size chosen before lays the page out again
        }
        String before = browser.getInputValue();
        assertNotNull(before);
        key(-6);
        key('7'); // Tools
        key('3'); // Symbols
        assertNull(manager.menu);
        key(canvas.getKeyCode(Canvas.RIGHT)); // '.' -> ','
        key(-6); // insert
        assertEquals(before + ",", browser.getInputValue());
    }

    /** A browser screen of its own on html (from http://login.example/form.html), laid out as a restored page. */
    static ScreenManager page(String html) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("http://login.example/form.html");
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
        }
        out.writeByte(1);
        ScreenManager screen = new ScreenManager(null);
        screen.browser.setViewportRange(176, 160, 0);
        screen.browser.restoreState(html.getBytes("UTF-8"), bytes.toByteArray());
        return screen;
    }

    static ScreenManager loginPage() throws Exception {
        return page("<html><body><form action=\"/login\" method=\"post\">User <input name=\"user\"/>"
                + " Password <input type=\"password\" name=\"pass\"/> <input type=\"submit\" value=\"Go\"/></form></body></html>");
    }

    @Test
    public void submittedLoginIsOfferedAgainOnTheSameSite() throws Exception {
        Browser browser = loginPage().browser;
        InputElement[] fields = browser.currentPage.loginFields();
        fields[0].setValue("ann");
        fields[1].setValue("secret");
        assertTrue(browser.currentPage.focusItem((Element) browser.currentPage.page.outBuffer.elementAt(browser.currentPage.page.outBuffer.size() - 1)));
        browser.activate(true); // the submit button

        browser = loginPage().browser;
        assertTrue(browser.currentPage.focusItem(browser.currentPage.loginFields()[0]));
        browser.activateCurrent();
        assertEquals("ann", browser.getLoginValues()[0]);
        assertEquals("secret", browser.getLoginValues()[1]);
    }

    @Test
    public void leftSoftKeyKeepsTheTicksOfAMultipleSelect() throws Exception {
        ScreenManager screen = page("<html><body><form action=\"/f\"><select name=\"m\" multiple=\"multiple\">"
                + "<option value=\"1\">One</option><option value=\"2\">Two</option></select></form></body></html>");
        Browser browser = screen.browser;
        SelectElement select = null;
        for (int i = 0; select == null; i++) {
            Object e = browser.currentPage.page.outBuffer.elementAt(i);
            select = e instanceof SelectElement ? (SelectElement) e : null;
        }
        assertTrue(browser.currentPage.focusItem(select));
        screen.onEvent(new InputEvent(257, fire(), 0)); // opens the popup
        assertEquals(102, browser.state);
        screen.onEvent(new InputEvent(257, canvas.getKeyCode(Canvas.DOWN), 0));
        screen.onEvent(new InputEvent(257, fire(), 0)); // ticks the highlighted option
        int ticked = select.highlighted;
        screen.onEvent(new InputEvent(257, -6, 0));
        assertEquals(101, browser.state);
        assertTrue(((SelectOption) select.options.elementAt(ticked)).selected);
    }
}
