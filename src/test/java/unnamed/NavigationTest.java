package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.key;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Open URL, Back, Reload and Forward from the options menu and the soft keys of the started
 * MIDlet, against the stand-in server: an address typed into the phone's editor opens, the home
 * page comes back from the page cache, Back into a WML card runs its onenterbackward, the next
 * page a page names opens by Forward.
 */
public class NavigationTest {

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

    /** Open URL in the options menu, the address typed into the phone's editor, OK. */
    @Test
    public void addressTypedIntoOpenUrlOpens() throws Exception {
        String url = server.base() + "hello.wml";
        assertTrue(Emulator.shown(url, () -> Emulator.typeUrl(url)).indexOf("Hello from") >= 0);
    }

    @Test
    public void homePageIsShownAgainByBack() throws Exception {
        Emulator.open(Dialogs.HOME_URL);
        Emulator.open(server.base() + "index.wml");
        assertTrue(Emulator.shown(Dialogs.HOME_URL, () -> key(-7)).indexOf("Welcome.") >= 0);
    }

    /** After a font size change, a page that Back re-lays out is drawn in the size it is laid out in. */
    @Test
    public void pageReachedByBackAfterAFontChangeIsDrawnInItsLayoutSize() throws Exception {
        Emulator.open(server.base() + "index.wml");
        Emulator.open(server.base() + "page2.xhtml");
        try {
            key(-6);
            key('8');
            key('3'); // Large: the page is laid out again as a new history entry
            Emulator.shown(server.base() + "page2.xhtml", () -> key(-7));
            Emulator.shown(server.base() + "index.wml", () -> key(-7));
            Element line = Emulator.find("Sample pages:");
            assertEquals(AppState.getFontHeight(manager.browser.currentPage.fontSize), line.height);
        } finally {
            AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = 1;
        }
    }

    /** Back reaches each page left in history after a link dropped the entry Forward had opened. */
    @Test
    public void backReachesEveryPageLeftInHistory() throws Exception {
        String base = server.base();
        Emulator.open(base + "index.wml");
        Emulator.open(base + "hello.wml");
        Emulator.open(base + "page2.xhtml");
        for (int i = 0; i < 100 && manager.browser.currentPage.nextUrl == null; i++) {
            Thread.sleep(50);
        }
        Emulator.shown(base + "index.wml", () -> {
            key(-6);
            key('3'); // Forward
        });
        Emulator.shown(base + "page2.xhtml", () -> key(-7));
        Emulator.focus("Back to hello");
        Emulator.shown(base + "hello.wml", () -> key(DisplayCanvas.current().getKeyCode(Canvas.FIRE)));
        for (String page : new String[] {"page2.xhtml", "hello.wml", "index.wml"}) {
            Emulator.shown(base + page, () -> key(-7));
        }
    }

    @Test
    public void homePageIsShownAgainByReload() throws Exception {
        Emulator.open(Dialogs.HOME_URL);
        assertTrue(Emulator.shown(Dialogs.HOME_URL, () -> {
            key(-6);
            key('4'); // Reload
        }).indexOf("Welcome.") >= 0);
    }

    @Test
    public void backIntoACardRunsOnenterbackward() throws Exception {
        Emulator.open(server.base() + "enter.wml");
        Emulator.focus("Next");
        Emulator.shown(server.base() + "hello.wml", () -> key(DisplayCanvas.current().getKeyCode(Canvas.FIRE)));
        assertTrue(Emulator.shown(server.base() + "echo.wml?entered=backward", () -> key(-7)).indexOf("entered = backward") >= 0);
    }

    @Test
    public void nextPageIsPreloadedAndForwardOpensIt() throws Exception {
        String next = server.base() + "index.wml";
        Emulator.open(server.base() + "page2.xhtml");
        Browser browser = manager.browser;
        Element link = Emulator.find("All samples");
        // nextUrl is set before the links to it are marked, so the wait is for the mark
        for (int i = 0; i < 100 && !browser.currentPage.containsMatch(link); i++) {
            Thread.sleep(50);
        }
        assertEquals(next, browser.currentPage.nextUrl);
        assertTrue("the link to the next page shows as preloaded", browser.currentPage.containsMatch(link));
        assertTrue(Emulator.shown(next, () -> {
            key(-6);
            key('3'); // Forward
        }).indexOf("Sample pages:") >= 0);
    }
}
