package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.shownText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * The started MIDlet signing in to the stand-in server (its update files copied, so a test can
 * change them): the sync at start, the help page on the first login only, check for update, the
 * quick links and links of the options menu, new-message polling, the HOT block.
 */
public class UpdateTest {

    static StandInServer server;
    static File updateDir;
    static DisplayCanvas canvas;
    static ScreenManager manager;
    /** The page the first login opened. */
    static String help;
    /** The home page Back leads to from the first login's help page. */
    static String homeAfterHelp;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("update").toFile();
        Files.createSymbolicLink(new File(root, "pages").toPath(), new File("stubs/pages").getAbsoluteFile().toPath());
        updateDir = new File(root, "update");
        updateDir.mkdir();
        for (File f : new File("stubs/update").listFiles()) {
            Files.copy(f.toPath(), new File(updateDir, f.getName()).toPath());
        }
        // two more keywords than two rows hold, so the HOT block rotates through blocks of 5 and 6
        Files.write(new File(updateDir, "hotwords.txt").toPath(), "horoscope | ${base}echo.wml?q=horoscope\ncinema | ${base}echo.wml?q=cinema\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        server = StandInServer.start(0, new File(root, "pages"));
        Emulator.start("unnamed.Dialogs");
        canvas = DisplayCanvas.current();
        manager = (ScreenManager) canvas.getCurrent();
        // the start's login goes to the tests' settings.txt, where nothing answers; then the first
        // login here
        until(() -> AppState.liteStatus != 1);
        GlobalConfig.serverAddress = server.base() + "broker";
        AppState.setServerUrl("9", server.base() + "lite");
        UpdateManager.instance.markPending();
        waitText("Welcome!"); // the notice
        canvas.keyPressed(-6);
        help = Emulator.shown(server.base() + "lite/help", null);
        // the file list (128) and pending pages (16) follow the login, the home content (4) the pages
        until(() -> AppState.updateFileNames != null && AppState.getContent() != null);
        homeAfterHelp = Emulator.shown(Dialogs.HOME_URL, () -> canvas.keyPressed(-7));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Waits until done holds, 10 s at most. */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static void waitText(String part) throws Exception {
        until(() -> shownText().contains(part));
        assertTrue(shownText(), shownText().contains(part));
    }

    @Test
    public void syncAtStartAppliesEachSection() throws Exception {
        assertEquals(2, AppState.liteStatus);
        assertEquals(server.base() + "lite", AppState.getServerUrl("9"));
        assertTrue(AppState.getSessionToken().length() > 0);
        // the 128 reply is read as a file list although 16 went out after it
        assertEquals("5", AppState.getFileVersion((String) AppState.updateFileNames.elementAt(1)));
        // the pending page of the login handed back (16) and let go
        until(() -> AppState.pendingPages == null);
        assertNull(AppState.pendingPages);
        assertEquals("weather", AppState.hotKeywords.elementAt(2));
        assertEquals(server.base() + "a.wml", AppState.rewriteUrl("http://wap.example.com/a.wml"));
        assertNotNull(AppState.getSplashInfo().splashData);
        // the home content is kept for the next start
        assertTrue(new String(AppState.getContent(), "UTF-8").contains("Home page from the update server."));

        // the page went back by its name: the next login brings it no more, so its reply leaves
        // the program's list of pending pages as it is (a reply with pages replaces the list)
        Vector pending = new Vector();
        AppState.pendingPages = pending;
        try {
            Vector files = AppState.updateFileNames;
            UpdateManager.instance.markPending();
            // the file list (128) is asked for once the login's reply has been handled
            until(() -> AppState.updateFileNames != files);
            assertNotSame(files, AppState.updateFileNames);
            assertSame(pending, AppState.pendingPages);
        } finally {
            AppState.pendingPages = null;
        }
    }

    @Test
    public void helpPageOpensOnTheFirstLoginOnly() throws Exception {
        assertTrue(help, help.contains("find your downloads"));
        // the home content that came while the help page loaded
        assertTrue(homeAfterHelp, homeAfterHelp.contains("Home page from the update server."));
        Emulator.open(server.base() + "index.wml");
        // the login's handler sends the file list request (128) when it is done
        Vector files = AppState.updateFileNames;
        UpdateManager.instance.markPending();
        until(() -> AppState.updateFileNames != files);
        assertNotSame(files, AppState.updateFileNames);
        assertEquals(server.base() + "index.wml", manager.browser.getEntryUrl());
    }

    /** offer.txt naming a build after this one (else this one) as the latest, with type. */
    private static void offer(boolean newer, String type) throws Exception {
        Files.write(new File(updateDir, "offer.txt").toPath(),
                ((AppState.buildNumber + (newer ? 1 : 0)) + "\n" + type + "\n${base}new.jad\nVersion 2 is out.\n").getBytes("UTF-8"));
    }

    /** Check for update in the options menu: the box on screen, its text and kind. */
    private static void check(String text, int kind) throws Exception {
        canvas.keyPressed(-6);
        canvas.keyPressed('9');
        waitText(text);
        assertEquals(kind, manager.dialog.getType());
    }

    @Test
    public void checkForUpdateShowsLatestOptionalOrForced() throws Exception {
        offer(false, "3");
        check("You have the latest version.", Dialogs.noAction);
        assertNull(UpdateManager.instance.downloadUrl);
        canvas.keyPressed(-6);

        offer(true, "3");
        check("Version 2 is out.", Dialogs.optionalUpdateAction);
        assertEquals(server.base() + "new.jad", UpdateManager.instance.downloadUrl);
        assertFalse(UpdateManager.instance.forceUpdate);
        canvas.keyPressed(-7); // Cancel: nothing installed

        offer(true, "2");
        check("Version 2 is out.", Dialogs.forcedUpdateAction);
        assertTrue(UpdateManager.instance.forceUpdate);

        // a check that fails shows the error (in place of the forced box, whose answers end the MIDlet)
        AppState.setServerUrl("9", "http://127.0.0.1:1/lite");
        try {
            UpdateManager.instance.checkUpdate();
            waitText("Could not check for updates.");
            assertEquals(Dialogs.noAction, manager.dialog.getType());
            assertNull(UpdateManager.instance.downloadUrl);
            canvas.keyPressed(-6);
        } finally {
            AppState.setServerUrl("9", server.base() + "lite");
        }
    }

    @Test
    public void quickLinksAndLinksOpenFromTheMenu() throws Exception {
        Emulator.shown(server.base() + "index.wml", () -> {
            canvas.keyPressed(-6);
            canvas.keyPressed('#'); // Quick links
            canvas.keyPressed('1'); // News
        });
        Emulator.shown(server.base() + "forms.xhtml", () -> {
            canvas.keyPressed(-6);
            canvas.keyPressed('*'); // Links
            canvas.keyPressed('2'); // Forms
        });
    }

    /** The msid timer's tick (its id is the msid list's hash code). */
    static void tick() {
        RequestDispatcher.getInstance().onTimer(new Vector(Arrays.asList(7)).hashCode(), null);
    }

    @Test
    public void pollingShowsTheCounts() throws Exception {
        Emulator.open(server.base() + "login.xhtml"); // signs in: the QCookie with the msid
        Files.write(new File(updateDir, "messages.txt").toPath(), "7 | 3 | 2\n".getBytes("UTF-8"));
        canvas.keyPressed('*'); // input in the last five minutes: the tick polls
        tick();
        waitText("(+5)");
        canvas.keyPressed(-6);
    }

    @Test
    public void pollPausesWithoutInputAndResumeSendsCounts() throws Exception {
        Emulator.open(server.base() + "login.xhtml");
        Files.write(new File(updateDir, "messages.txt").toPath(), "7 | 1 | 1\n".getBytes("UTF-8"));
        // the last input five minutes ago: the tick pauses instead of polling
        Field last = RequestDispatcher.class.getDeclaredField("lastInputAt");
        last.setAccessible(true);
        last.setLong(RequestDispatcher.getInstance(), System.currentTimeMillis() - 300000);
        tick();
        assertTrue(RequestDispatcher.getInstance().isPaused());
        assertEquals("", shownText());
        // the next key polls at once (the timer's next tick is a minute away)
        canvas.keyPressed('*');
        waitText("(+2)");
        assertFalse(RequestDispatcher.getInstance().isPaused());
        canvas.keyPressed(-6);
    }

    /** The hrefs after the home page's search input, while the HOT block (header first) leads them. */
    static Vector hotBlock() {
        Vector items = manager.browser.currentPage.items;
        Vector hrefs = new Vector();
        for (int i = items.size() - 1; i >= 0 && !(items.elementAt(i) instanceof InputElement); i--) {
            hrefs.insertElementAt(((Element) items.elementAt(i)).getAttribute((short) 110), 0);
        }
        return hrefs.size() > 1 && ((String) hrefs.elementAt(1)).contains("echo.wml?q=") ? hrefs : null;
    }

    /**
     * The update's home content replaces the home page on screen; each tick of the
     * browser's timer lays out the next keywords after the search input.
     */
    @Test
    public void hotBlockRotatesOnTheHomePage() throws Exception {
        manager.load(Dialogs.HOME_URL);
        until(() -> manager.browser.hasPage() && String.valueOf(manager.browser.getPageUrl()).endsWith("://homepage/"));
        File home = new File(updateDir, "home.wml");
        Files.write(home.toPath(), (new String(Files.readAllBytes(home.toPath()), "UTF-8") + "\n").getBytes("UTF-8"));
        UpdateManager.instance.markPending();
        until(() -> hotBlock() != null);
        Vector block = hotBlock();
        assertNotNull(block);
        assertEquals(server.base() + "index.wml", block.elementAt(0));
        Vector words = AppState.hotKeywords;
        assertTrue(words.contains(block.elementAt(1)));
        // the block once, then the page's own links
        assertEquals(AppState.hotItemCount + 3, block.size());
        assertEquals(server.base() + "lite/help", block.lastElement());
        int next = words.indexOf(block.elementAt(AppState.hotItemCount - 1)) + 2;
        // Reload commits the page again; the timer's tick goes on after the last keyword shown
        FormPage page = manager.browser.currentPage;
        canvas.keyPressed(-6);
        canvas.keyPressed('4');
        until(() -> manager.browser.currentPage != page && hotBlock() != null);
        assertEquals(words.elementAt(next < words.size() ? next : 3), hotBlock().elementAt(1));
    }

    /** A HOT list of empty keywords: the tick lays the block's header alone, and ends. */
    @Test(timeout = 10000)
    public void hotListOfEmptyKeywordsLaysTheHeaderAlone() throws Exception {
        manager.load(Dialogs.HOME_URL);
        until(() -> hotBlock() != null);
        Vector words = AppState.hotKeywords;
        AppState.hotKeywords = new Vector(Arrays.asList(words.elementAt(0), words.elementAt(1),
                "", words.elementAt(3), "", words.elementAt(5)));
        AlarmTask task = new AlarmTask(0, (byte) 1, 0, 0, 0, manager.browser);
        task.sessionKey = "1";
        try {
            manager.browser.onTimer(0, task);
        } finally {
            AppState.hotKeywords = words;
        }
        assertEquals(1, AppState.hotItemCount);
    }

    /**
     * Back to the home page left from a keyword of the rotating HOT block: the focus is on it; a
     * tick that lays a block of another size keeps Up next to the focus below the block.
     */
    @Test
    public void focusComesBackWithTheHomePageByBack() throws Exception {
        manager.load(Dialogs.HOME_URL);
        until(() -> hotBlock() != null);
        String href = (String) hotBlock().elementAt(2);
        String word = href.substring(href.indexOf("q=") + 2);
        Emulator.focus(word);
        Emulator.shown(href, () -> canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE)));
        Emulator.shown(Dialogs.HOME_URL, () -> canvas.keyPressed(-7));
        assertEquals(word, FormPage.getItemText(manager.browser.currentPage.focus, 0));
        Emulator.focus("Forms");
        AlarmTask task = new AlarmTask(0, (byte) 1, 0, 0, 0, manager.browser);
        task.sessionKey = "1";
        for (int count = AppState.hotItemCount; count == AppState.hotItemCount; ) {
            manager.browser.onTimer(0, task);
        }
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals("Sample pages", FormPage.getItemText(manager.browser.currentPage.focus, 0));
    }

    /**
     * Back to the home page shows the HOT block on the timer's first tick, as a load does; after
     * more ticks the block is there once and its keywords still open their pages.
     */
    @Test
    public void hotBlockComesBackWithTheHomePageByBack() throws Exception {
        manager.load(Dialogs.HOME_URL);
        until(() -> hotBlock() != null);
        FormPage home = manager.browser.currentPage;
        Emulator.open(server.base() + "hello.wml");
        Thread.sleep(1500); // the timer's first tick on the page left
        canvas.keyPressed(-7);
        until(() -> manager.browser.currentPage != home && hotBlock() != null);
        assertNotNull(hotBlock());
        AlarmTask task = new AlarmTask(0, (byte) 1, 0, 0, 0, manager.browser);
        task.sessionKey = "1";
        manager.browser.onTimer(0, task);
        manager.browser.onTimer(0, task);
        Vector block = hotBlock();
        assertEquals(AppState.hotItemCount + 3, block.size());
        String word = (String) block.elementAt(1);
        Vector items = manager.browser.currentPage.items;
        for (int i = 0; i < items.size(); i++) {
            if (word.equals(((Element) items.elementAt(i)).getAttribute((short) 110))) {
                manager.browser.currentPage.focusItem((Element) items.elementAt(i));
            }
        }
        Emulator.shown(word, () -> canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE)));
    }
}
