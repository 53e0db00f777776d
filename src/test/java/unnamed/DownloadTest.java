package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.key;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Downloads from the save-as screen through the download manager into the emulator's file
 * system (a fresh one under a temporary user.home), against the stand-in's /big.bin (400000
 * bytes, more than one 307200-byte chunk); the saved task list; the .rob page save.
 */
public class DownloadTest {

    static StandInServer server;
    static ScreenManager manager;
    static File fsRoot;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("downloads").toFile();
        System.setProperty("user.home", home.getPath());
        fsRoot = new File(home, ".microemulator/filesystem");
        server = Emulator.serve();
        manager = Emulator.manager();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Back to the page after each test, passed or failed: a message box or options menu left open
     * is closed with the right soft key, then each screen above the page (save-as, downloads).
     */
    @After
    public void backToThePage() {
        for (int i = 0; i < 3 && (manager.dialog != null || manager.menu != null); i++) {
            key(-7); // a box, a submenu, the menu
        }
        while (manager.getTop() != null) {
            manager.closeTop();
        }
    }

    static void fire() {
        key(DisplayCanvas.current().getKeyCode(Canvas.FIRE));
    }

    /** The save-as screen, once the broker's download offer has opened it. */
    static SaveFileScreen offered() throws Exception {
        for (int i = 0; i < 100 && !(manager.getTop() instanceof SaveFileScreen); i++) {
            Thread.sleep(50);
        }
        return (SaveFileScreen) manager.getTop();
    }

    /** The download offer of url, saved with the save-as screen's Save: the task queued. */
    static DownloadTask save(String url) throws Exception {
        manager.browser.loadUrl(url);
        offered();
        fire();
        assertTrue(manager.getTop() instanceof DownloadManagerScreen);
        return (DownloadTask) DownloadManagerScreen.tasks.elementAt(0);
    }

    static File fileOf(DownloadTask task) {
        return new File(fsRoot, task.localPath.substring("file:///".length()) + task.fileName);
    }

    static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    static void waitFor(DownloadTask task, int status) throws Exception {
        for (int i = 0; i < 400 && task.status != status; i++) {
            Thread.sleep(50);
        }
        assertEquals(status, task.status);
    }

    /** The task's file once its writing has stopped: closed, as long as the bytes counted. */
    static File stopped(DownloadTask task) throws Exception {
        File file = fileOf(task);
        for (int i = 0; i < 200 && (task.output != null || file.length() != task.downloaded); i++) {
            Thread.sleep(20);
        }
        assertEquals(task.downloaded, file.length());
        return file;
    }

    /** Waits until the task's first bytes are written. */
    static void started(DownloadTask task) throws Exception {
        for (int i = 0; i < 400 && task.downloaded == 0; i++) {
            Thread.sleep(5);
        }
    }

    /** The clear key on a task shows the delete question at once; Cancel keeps the task. */
    @Test
    public void clearKeyShowsTheDeleteQuestionAtOnce() throws Exception {
        DownloadTask task = save(server.base() + "big.bin?copy=7");
        waitFor(task, 3);
        DisplayCanvas.current().serviceRepaints(); // the finished task drawn
        key(-8);
        DisplayCanvas.current().serviceRepaints();
        assertTrue("painted", (Boolean) Emulator.field(manager.dialog, "focused"));
        key(-7); // Cancel
        assertTrue(DownloadManagerScreen.tasks.contains(task));
    }

    /** A link to a file opens the save-as screen on the broker's offer; Save downloads it in chunks. */
    @Test
    public void downloadInChunksGivesTheSameBytes() throws Exception {
        String url = server.base() + "big.bin";
        Emulator.open(server.base() + "index.wml");
        Emulator.focus("Download");
        fire();
        assertEquals(url, offered().sourcePath);
        fire(); // Save
        DownloadTask task = (DownloadTask) DownloadManagerScreen.tasks.elementAt(0);
        waitFor(task, 3);
        byte[] expected = fetch(url);
        assertEquals(400000, expected.length);
        assertEquals(400000, task.totalSize);
        assertArrayEquals(expected, Files.readAllBytes(fileOf(task).toPath()));
    }

    @Test
    public void deletedRunningDownloadStopsAndKeepsItsFile() throws Exception {
        DownloadTask task = save(server.base() + "big.bin?copy=3");
        started(task);
        key(-8); // the clear key
        fire(); // OK, "Also delete the file" not ticked
        assertFalse(DownloadManagerScreen.tasks.contains(task));
        long kept = stopped(task).length();
        assertTrue("stopped, its file kept: " + kept, task.status == 2 && kept > 0 && kept < 400000);
    }

    /** A skin link on the own host installs from its answer, once; the ids are stored. */
    @Test
    public void skinInstallsOnceAndAFifthFindsNoRoom() throws Exception {
        for (int id = 3; id < 8; id++) {
            manager.browser.loadUrl(server.base() + "skin.wml?KmttWap_Act=5&id=" + id);
            for (int i = 0; i < 200 && id < 7 && !FontCache.isInstalled(id); i++) {
                Thread.sleep(50);
            }
            if (id == 3) {
                manager.browser.loadUrl(server.base() + "skin.wml?KmttWap_Act=5&id=3");
                assertEquals(ResourceText.get("qtj_skin_exist_alert"), Emulator.shownText());
                fire();
            }
        }
        assertEquals(ResourceText.get("qtj_skin_full_alert"), Emulator.shownText());
        fire();
        assertEquals(4, Preferences.getInstance().getVector((9 << 16) | 2, 2).size());
    }

    /** Pausing the running task starts the queued one; Continue resumes the paused one where it stopped. */
    @Test
    public void pauseAndContinueResumeWhereItStopped() throws Exception {
        String url = server.base() + "big.bin?copy=2";
        DownloadTask task = save(url);
        DownloadTask queued = save(server.base() + "big.bin?copy=6");
        assertEquals(0, queued.status);
        started(task);
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN)); // the running task
        key(-6); // the task menu
        key('1'); // Pause
        long kept = stopped(task).length();
        assertTrue("paused part way: " + kept, task.status == 2 && kept > 0 && kept < 400000);
        waitFor(queued, 3);
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        key(-6);
        key('1'); // Continue
        waitFor(task, 3);
        assertArrayEquals(fetch(url), Files.readAllBytes(fileOf(task).toPath()));
    }

    /**
     * Content that is not a page (an offer of unknown size) queued behind a running download: it
     * starts once the first ends, and comes whole.
     */
    @Test
    public void queuedTaskOfUnknownSizeComesWholeAfterTheRunningOne() throws Exception {
        DownloadTask first = save(server.base() + "big.bin?copy=8");
        String url = server.base() + "big.bin?copy=9";
        manager.browser.onResponse(null, url, null, null);
        offered();
        fire();
        DownloadTask queued = (DownloadTask) DownloadManagerScreen.tasks.elementAt(0);
        assertEquals(0, queued.totalSize);
        waitFor(first, 3);
        waitFor(queued, 3);
        assertArrayEquals(fetch(url), Files.readAllBytes(stopped(queued).toPath()));
    }

    /** A download of unknown size whose address does not answer fails after its retries. */
    @Test
    public void taskOfUnknownSizeThatCannotBeReachedFails() throws Exception {
        manager.browser.onResponse(null, "http://127.0.0.1:1/gone.bin", null, null);
        offered();
        fire();
        waitFor((DownloadTask) DownloadManagerScreen.tasks.elementAt(0), 4);
    }

    /** A tap on "here" in the save-as screen's tips, where its wrapped line shows it, opens the help page. */
    @Test
    public void tapOnHereInTheTipsOpensTheHelpPage() throws Exception {
        manager.browser.loadUrl(server.base() + "big.bin");
        SaveFileScreen save = offered();
        Vector lines = (Vector) Emulator.field(save, "tipLines");
        String here = ResourceText.get("qtj_here");
        int row = 0;
        while (String.valueOf((char[]) lines.elementAt(row)).indexOf(here) <= 0) {
            row++;
        }
        String line = String.valueOf((char[]) lines.elementAt(row));
        int x = 3 + UiStyle.font().stringWidth(line.substring(0, line.indexOf(here))) + 2;
        int y = (Integer) Emulator.field(save, "tipsY") + row * ((Integer) Emulator.field(save, "rowTextHeight") + 3) + 3;
        manager.onEvent(new InputEvent(260, x, y));
        manager.onEvent(new InputEvent(262, x, y));
        assertEquals(AppState.getHelpUrl(), manager.browser.getEntryUrl());
    }

    /** A tap on the save-as screen's path field opens the folder list. */
    @Test
    public void tapOnThePathFieldOpensTheFolderList() throws Exception {
        manager.browser.loadUrl(server.base() + "big.bin");
        SaveFileScreen save = offered();
        Rect path = (Rect) Emulator.field(save, "pathRect");
        manager.onEvent(new InputEvent(260, path.x + 5, path.y + 5));
        manager.onEvent(new InputEvent(262, path.x + 5, path.y + 5));
        assertTrue((Boolean) Emulator.field(save, "browsingDirs"));
    }

    /** Fire on the save-as screen's Cancel button leaves the screen, as Back does. */
    @Test
    public void cancelButtonLeavesTheSaveAsScreen() throws Exception {
        manager.browser.loadUrl(server.base() + "big.bin");
        offered();
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN)); // from Save to Cancel
        fire();
        assertFalse(manager.getTop() instanceof SaveFileScreen);
    }

    /** A finished task downloaded again through its menu gives the file again. */
    @Test
    public void finishedDownloadIsDownloadedAgain() throws Exception {
        String url = server.base() + "big.bin?copy=4";
        DownloadTask task = save(url);
        waitFor(task, 3);
        File file = fileOf(task);
        assertTrue(file.delete());
        key(-6); // the task menu
        key('2'); // Download again
        fire(); // OK
        waitFor(task, 3);
        assertArrayEquals(fetch(url), Files.readAllBytes(file.toPath()));
    }

    /** A name pasted into the task's rename editor names the task and its file. */
    @Test
    public void renameWithPasteRenamesTheTaskAndItsFile() throws Exception {
        DownloadTask task = save(server.base() + "big.bin?copy=5");
        waitFor(task, 3);
        File old = fileOf(task);
        Clipboard.getInstance().copy("renamed.bin");
        key(-6); // the task menu
        key('4'); // Rename
        TextBox editor = (TextBox) Emulator.phone(TextBox.class);
        editor.setString(""); // the old name deleted
        Emulator.command(editor, ResourceText.get("qtj_mi_paste"));
        Emulator.command(editor, ResourceText.get("qtj_game_ok"));
        assertEquals("renamed.bin", task.fileName);
        assertFalse(old.exists());
        assertEquals(400000, fileOf(task).length());
    }

    /** The focused image saved through the options menu's Tools, Save image. */
    @Test
    public void focusedImageIsSavedWithItsBytes() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        for (int i = 0; i < 100 && Platform.loadBytes(server.base() + "logo.png") == null; i++) {
            Thread.sleep(50);
        }
        key(DisplayCanvas.current().getKeyCode(Canvas.UP)); // from the first link to the image
        key(-6);
        key('7'); // Tools
        key('4'); // Save image
        SaveFileScreen save = (SaveFileScreen) manager.getTop();
        fire(); // Save
        assertEquals(ResourceText.get("qtj_save_page_success"), Emulator.shownText());
        fire();
        File file = new File(fsRoot, save.getFullPath().substring("file:///".length()));
        assertArrayEquals(fetch(server.base() + "logo.png"), Files.readAllBytes(file.toPath()));
    }

    /**
     * A page saved from the options menu (a .rob file) opens again through Open URL with
     * its state: the field values and the scroll.
     */
    @Test
    public void savedPageOpensAgainWithItsState() throws Exception {
        Browser browser = manager.browser;
        String url = server.base() + "forms.xhtml";
        Emulator.open(url);
        Emulator.focus("name");
        browser.setFieldText("kept");
        Emulator.focus("news");
        fire(); // unticked
        Emulator.focus("colour");
        fire();
        key(DisplayCanvas.current().getKeyCode(Canvas.UP));
        fire(); // Red
        manager.onEvent(new InputEvent(260, 100, 100)); // dragged up
        manager.onEvent(new InputEvent(261, 100, 60));
        manager.onEvent(new InputEvent(262, 100, 60));
        int scroll = browser.currentPage.scrollY;
        byte[] page = browser.getPageBytes();
        key(-6);
        key('6'); // Save page
        SaveFileScreen save = (SaveFileScreen) manager.getTop();
        assertEquals("the page's title and file name", "Forms_forms.xhtml", save.fileName);
        save.fileName = "a:b"; // as typed in the name's TextBox
        fire();
        assertNotNull("an invalid name gives the error message", save.dialog);
        fire();
        assertNull(save.dialog);
        save.fileName = "forms";
        fire();
        assertEquals("forms.rob", save.fileName);
        byte[] file = Files.readAllBytes(new File(fsRoot, save.getFullPath().substring("file:///".length())).toPath());
        assertArrayEquals(new byte[] {1, 47, 10, -4, 0, 0, (byte) (page.length >> 8), (byte) page.length}, java.util.Arrays.copyOf(file, 8));
        assertEquals("a second save keeps one .rob", 0, save.saveData());
        assertFalse(save.fileName.endsWith(".rob.rob"));
        assertEquals(ResourceText.get("qtj_save_page_success"), Emulator.shownText());
        fire();
        manager.closeTop();

        Emulator.open(server.base() + "page2.xhtml");
        try {
            key(-6);
            key('8');
            key('3'); // Large: the saved page opens in its own size, laid out in it
            Emulator.shown(url, () -> Emulator.typeUrl(save.getFullPath()));
        } finally {
            AppState.fontSize = AppState.defaultFontSize = AppState.firstPageFontSize = 1;
        }
        assertArrayEquals(page, browser.getPageBytes());
        assertEquals("kept", ((InputElement) Emulator.find("name")).value);
        assertFalse(((InputElement) Emulator.find("news")).checked);
        assertEquals(0, ((SelectElement) Emulator.find("colour")).selectedIndex);
        assertEquals(scroll, browser.currentPage.scrollY);
        assertEquals(AppState.getFontHeight(browser.currentPage.fontSize), Emulator.find("Name").height);
    }

    @Test
    public void taskListSurvivesARestartWithoutPlaceholders() {
        Vector tasks = new Vector();
        DownloadTask running = new DownloadTask();
        running.fileName = "a.bin";
        running.url = "http://127.0.0.1/a.bin";
        running.localPath = "file:///c/";
        running.status = 1;
        running.downloaded = 1000;
        running.totalSize = 5000;
        DownloadTask placeholder = new DownloadTask();
        placeholder.status = -1;
        tasks.addElement(running);
        tasks.addElement(placeholder);
        DownloadManagerScreen.tasks = tasks;
        DownloadManagerScreen.saveTasks();

        DownloadManagerScreen.tasks = null;
        assertTrue(DownloadManagerScreen.hasUrl(running.url));
        assertEquals(1, DownloadManagerScreen.tasks.size());
        DownloadTask loaded = (DownloadTask) DownloadManagerScreen.tasks.elementAt(0);
        assertEquals("a.bin", loaded.fileName);
        assertEquals("file:///c/", loaded.localPath);
        assertEquals(1000, loaded.downloaded);
        assertEquals(5000, loaded.totalSize);
        assertEquals("a running task comes back paused", 2, loaded.status);
    }

    @Test
    public void exportWritesTheStoredSettings() throws Exception {
        Preferences.getInstance().putInt(77, 5);
        if (manager.dialog != null) {
            fire(); // a message from the start takes the first key
        }
        key(-6);
        key('7'); // Tools
        key('5'); // Export data
        SaveFileScreen save = (SaveFileScreen) manager.getTop();
        fire();
        File file = new File(fsRoot, save.getFullPath().substring("file:///".length()));
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
        assertEquals("prefs", in.readUTF());
        boolean found = false;
        for (int n = in.readInt(); n > 0; n--) {
            int key = in.readInt();
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            found |= key == 77 && ByteUtils.readInt(value, 0) == 5;
        }
        assertTrue(found);
        assertEquals("links", in.readUTF());
        in.close();
    }
}
