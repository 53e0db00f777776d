package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.key;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.stubs.StandInServer;

/**
 * Back, Reload and Forward from the options menu and the soft keys of the started MIDlet, against
 * the stand-in server: the home page comes back from the page cache, the next page a page names
 * opens by Forward. The tests run in name order, each from where the one before left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {

    static StandInServer server;
    static ScreenManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/pages"));
        manager = Emulator.manager();
        GlobalConfig.serverAddress = server.base() + "broker";
        shown(Dialogs.HOME_URL, "Welcome.", null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Waits until the screen shows url with text on it in a page other than old. */
    static void shown(String url, String text, FormPage old) throws Exception {
        String shown = Emulator.shown(url, old);
        assertTrue(shown, shown.indexOf(text) >= 0);
    }

    @Test
    public void homePageIsShownAgainByBack() throws Exception {
        ((Dialogs) Emulator.midlet).openUrl(server.base() + "index.wml", false);
        shown(server.base() + "index.wml", "Sample pages:", null);
        key(-7);
        shown(Dialogs.HOME_URL, "Welcome.", null);
        assertFalse(manager.browser.canGoBack());
        assertTrue(manager.browser.canGoForward());
    }

    @Test
    public void homePageIsShownAgainByReload() throws Exception {
        FormPage before = manager.browser.currentPage;
        key(-6);
        key('4'); // Reload
        shown(Dialogs.HOME_URL, "Welcome.", before);
    }

    @Test
    public void nextPageIsPreloadedAndForwardOpensIt() throws Exception {
        String next = server.base() + "index.wml";
        ((Dialogs) Emulator.midlet).openUrl(server.base() + "page2.xhtml", false);
        shown(server.base() + "page2.xhtml", "page two", null);
        Browser browser = manager.browser;
        for (int i = 0; i < 100 && browser.currentPage.nextUrl == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(next, browser.currentPage.nextUrl);
        Element link = null;
        for (int i = 0; i < browser.currentPage.items.size(); i++) {
            Element e = (Element) browser.currentPage.items.elementAt(i);
            link = next.equals(e.getAttribute((short) 110)) ? e : link;
        }
        assertTrue("the link to the next page shows as preloaded", browser.currentPage.containsMatch(link));
        key(-6);
        key('3'); // Forward
        shown(next, "Sample pages:", null);
    }
}
