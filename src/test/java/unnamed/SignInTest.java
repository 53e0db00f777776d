package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * The started MIDlet logging in to the stand-in server (its update files copied, so a test can
 * change them): the help page on the first login only, the quick links and links of the options
 * menu, new-message polling for the account's msids.
 */
public class SignInTest {

    static StandInServer server;
    static File updateDir;
    static DisplayCanvas canvas;
    static ScreenManager manager;
    static String firstPage;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("signin").toFile();
        Files.createSymbolicLink(new File(root, "pages").toPath(), new File("stubs/pages").getAbsoluteFile().toPath());
        updateDir = new File(root, "update");
        updateDir.mkdir();
        for (File f : new File("stubs/update").listFiles()) {
            Files.copy(f.toPath(), new File(updateDir, f.getName()).toPath());
        }
        server = StandInServer.start(0, new File(root, "pages"));
        Emulator.start("unnamed.Dialogs");
        for (int i = 0; i < 200 && (DisplayCanvas.current() == null || AppState.liteStatus == 1); i++) {
            Thread.sleep(50);
        }
        canvas = DisplayCanvas.current();
        manager = (ScreenManager) canvas.getCurrent();
        // the start's login went to settings.txt's address; the first login here
        GlobalConfig.serverAddress = server.base() + "broker";
        AppState.setServerUrl("9", server.base() + "lite");
        UpdateManager.instance.markPending();
        waitText("Welcome!"); // the notice
        canvas.keyPressed(-6);
        shown(server.base() + "lite/help");
        firstPage = manager.browser.getPageUrl();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String shownText() throws Exception {
        Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        return manager.dialog == null ? "" : (String) text.get(manager.dialog);
    }

    static void waitText(String part) throws Exception {
        for (int i = 0; i < 200 && !shownText().contains(part); i++) {
            Thread.sleep(50);
        }
        assertTrue(shownText(), shownText().contains(part));
    }

    /** Waits until the browser shows url (paint commits a loaded page). */
    static void shown(String url) throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 200 && !(url.equals(manager.browser.getPageUrl()) && manager.browser.currentPage.complete); i++) {
            manager.browser.paint(g);
            Thread.sleep(50);
        }
        assertEquals(url, manager.browser.getPageUrl());
    }

    @Test
    public void helpPageOpensOnTheFirstLoginOnly() throws Exception {
        assertEquals(server.base() + "lite/help", firstPage);
        manager.load(server.base() + "index.wml");
        shown(server.base() + "index.wml");
        UpdateManager.instance.markPending();
        // answered after the login reply: "latest" for this build
        UpdateManager.instance.checkUpdate();
        waitText(ResourceText.get("qtj_chkupdt_latest"));
        canvas.keyPressed(-6);
        assertEquals(server.base() + "index.wml", manager.browser.getPageUrl());
    }

    @Test
    public void quickLinksAndLinksOpenFromTheMenu() throws Exception {
        canvas.keyPressed(-6);
        canvas.keyPressed('#'); // Quick links
        canvas.keyPressed('1'); // News
        shown(server.base() + "index.wml");
        canvas.keyPressed(-6);
        canvas.keyPressed('*'); // Links
        canvas.keyPressed('2'); // Forms
        shown(server.base() + "forms.xhtml");
    }

    /** The msid timer's tick (its id is the msid list's hash code). */
    static void tick() {
        RequestDispatcher.getInstance().onTimer(new Vector(Arrays.asList(7)).hashCode(), null);
    }

    @Test
    public void pollingShowsTheCountsAndTheirChange() throws Exception {
        manager.load(server.base() + "login.xhtml"); // signs in: the QCookie with the msid
        shown(server.base() + "login.xhtml");
        canvas.keyPressed('*'); // input in the last five minutes: the tick polls
        tick();
        waitText("(+5)");
        canvas.keyPressed(-6);
        Files.write(new File(updateDir, "messages.txt").toPath(), "7 | 3 | 1\n".getBytes("UTF-8"));
        tick();
        waitText("(+4)");
        canvas.keyPressed(-6);
    }
}
