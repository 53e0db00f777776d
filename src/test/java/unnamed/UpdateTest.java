package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

public class UpdateTest {

    private static StandInServer server;
    private static File updateDir;
    private static UpdateManager manager;
    private static final Vector messages = new Vector();
    private static final Vector contents = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.device();
        File root = Files.createTempDirectory("update").toFile();
        new File(root, "pages").mkdir();
        updateDir = new File(root, "update");
        updateDir.mkdir();
        for (File f : new File("stubs/update").listFiles()) {
            Files.copy(f.toPath(), new File(updateDir, f.getName()).toPath());
        }
        server = StandInServer.start(0, new File(root, "pages"));
        AppState.setServerUrl("9", server.base() + "lite");
        Dialogs dialogs = new Dialogs() {
            public void showMessage(String message, int style, int action) {
                messages.addElement(message + "|" + style + "|" + action);
            }
            public void showContent(byte[] content) {
                contents.addElement(content);
            }
            public void refreshSiteList() {
            }
            public void openPage(int mode, String title, String url) {
            }
        };
        manager = new UpdateManager(new DisplayCanvas(Emulator.device()), HttpClient.getInstance(), dialogs);
        UpdateManager.instance = manager;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && messages.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, messages.size());
    }

    @Test
    public void syncAtStartAppliesEachSection() throws Exception {
        manager.markPending();
        // login (111) -> file list (128) and pending pages (16) -> home content (4)
        for (int i = 0; i < 200 && (AppState.pendingPages != null || AppState.updateFileNames == null); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(2, AppState.liteStatus);
        assertEquals(server.base() + "lite", AppState.getServerUrl("9"));
        assertTrue(AppState.getSessionToken().length() > 0);
        // the 128 reply is read as a file list although 16 went out after it
        assertEquals("5", AppState.getFileVersion((String) AppState.updateFileNames.elementAt(1)));
        assertNull(AppState.pendingPages);
        assertEquals("weather", AppState.hotKeywords.elementAt(2));
        assertEquals(server.base() + "a.wml", AppState.rewriteUrl("http://wap.example.com/a.wml"));
        assertEquals(server.base() + "forms.xhtml", AppState.linkUrls[1]);
        assertNotNull(AppState.getSplashInfo().splashData);
        // the content is shown once and kept; the notice is shown once
        assertEquals(1, contents.size());
        assertEquals(new String((byte[]) contents.elementAt(0), "UTF-8"), new String(AppState.getContent(), "UTF-8"));
        assertEquals(1, messages.size());
        assertTrue(((String) messages.elementAt(0)).startsWith("Welcome!"));
        messages.removeAllElements();
    }

    /** offer.txt naming a build after this one (else this one) as the latest, with type. */
    private void offer(boolean newer, String type) throws Exception {
        Files.write(new File(updateDir, "offer.txt").toPath(),
                ((AppState.buildNumber + (newer ? 1 : 0)) + "\n" + type + "\n${base}new.jad\nVersion 2 is out.\n").getBytes("UTF-8"));
        messages.removeAllElements();
        manager.checkUpdate();
        waitFor(1);
    }

    @Test
    public void checkForUpdateShowsLatestOptionalOrForced() throws Exception {
        offer(false, "3");
        assertEquals(ResourceText.get("qtj_chkupdt_latest") + "|1|" + Dialogs.noAction, messages.elementAt(0));
        assertNull(manager.downloadUrl);

        offer(true, "3");
        assertEquals("Version 2 is out.|1|" + Dialogs.optionalUpdateAction, messages.elementAt(0));
        assertEquals(server.base() + "new.jad", manager.downloadUrl);
        assertTrue(!manager.forceUpdate);

        offer(true, "2");
        assertEquals("Version 2 is out.|1|" + Dialogs.forcedUpdateAction, messages.elementAt(0));
        assertTrue(manager.forceUpdate);
    }

    /** Receives what the dispatcher delivers to the browser of session "1". */
    private static final class Recorder implements Callback {
        final Vector counts = new Vector();
        public void notifyObject(int code, String name, Object result) {}
        public void notifyList(int code, Vector items) {}
        public void notifyString(int code, String name, String message) {}
        public void notifyKeyValue(String group, String key, String value) {}
        public void onMessage(String message) {}
        public void onResponse(String url, String type, String text, java.util.Hashtable values) {}
        public void onPair(String first, String second) {}
        public void onItems(Vector items) {
            counts.addElement(items.elementAt(0));
        }
    }

    @Test
    public void pollPausesWithoutInputAndResumeSendsCounts() throws Exception {
        GlobalConfig.serverAddress = server.base() + "broker";
        Vector cookie = new Vector();
        cookie.addElement("QCookie=uin_msid_1; Path=/");
        CookieStore.getInstance().putCookies(server.base(), new Vector[] {cookie});
        Recorder browser = new Recorder();
        AppState2.getInstance().listeners.register("1", browser);
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        Vector ids = new Vector();
        ids.addElement(new Integer(7));
        dispatcher.restore(ids, 5);
        // no input (markTime) in the last five minutes: the tick pauses instead of polling
        dispatcher.onTimer(ids.hashCode(), null);
        assertTrue(dispatcher.isPaused());
        Thread.sleep(300);
        assertEquals(0, browser.counts.size());
        dispatcher.markTime();
        dispatcher.resume();
        for (int i = 0; i < 100 && browser.counts.size() == 0; i++) {
            Thread.sleep(50);
        }
        short[] count = (short[]) browser.counts.elementAt(0);
        assertEquals(1, count[0]);
        assertEquals(5, count[1]);
    }

    private static Vector keywords(int pairs) {
        Vector hot = new Vector();
        hot.addElement("HOT");
        hot.addElement("http://hot/");
        for (int i = 0; i < pairs; i++) {
            hot.addElement("word" + i);
            hot.addElement("http://hot/" + i);
        }
        return hot;
    }

    private static String href(Vector items, int i) {
        return ((Element) items.elementAt(i)).getAttribute((short) 110);
    }

    /** Job 14: each tick of the browser's 30 s timer lays out the next keywords after the search input. */
    @Test
    public void hotBlockRotatesOnTheHomePage() throws Exception {
        Browser browser = new Browser(new RecordingView());
        browser.setViewportRange(176, 200, 0);
        Graphics g = Image.createImage(176, 200).getGraphics();
        browser.restoreDoc(Files.readAllBytes(new File(updateDir, "home.wml").toPath()));
        for (int i = 0; i < 100 && !browser.hasPage(); i++) {
            Thread.sleep(50);
            browser.paint(g);
        }
        AppState.hotKeywords = keywords(8);
        AlarmTask tick = new AlarmTask(1, (byte) 1, 0, 30000, -1, browser);
        tick.sessionKey = "1";
        browser.onTimer(0, tick);
        Vector items = browser.currentPage.items;
        int input = 0;
        while (!(items.elementAt(input) instanceof InputElement)) {
            input++;
        }
        assertEquals("http://hot/", href(items, input + 1));
        assertEquals("http://hot/0", href(items, input + 2));
        int count = AppState.hotItemCount;
        String last = href(items, input + count);
        browser.onTimer(0, tick);
        int next = AppState.hotKeywords.indexOf(last) + 2;
        assertEquals(AppState.hotKeywords.elementAt(next < 18 ? next : 3), href(items, input + 2));
        // the page's own links follow the block once, in order
        int end = input + AppState.hotItemCount;
        assertEquals("${base}index.wml", href(items, end + 1));
        assertEquals("${base}forms.xhtml", href(items, end + 2));
        assertEquals("${base}lite/help", href(items, end + 3));
        assertEquals(end + 4, items.size());
        browser.paint(g);
        // a list shorter than the position reached starts again at its first keyword
        GlobalGeom.hotIndex = 8;
        assertEquals("http://hot/0", href(RequestDispatcher.getInstance().layoutHot(browser.currentPage.page, keywords(2)), 1));
    }

    @Test
    public void failedCheckShowsError() throws Exception {
        String url = AppState.getServerUrl("9");
        AppState.setServerUrl("9", "http://127.0.0.1:1/lite");
        try {
            messages.removeAllElements();
            manager.checkUpdate();
            waitFor(1);
            assertEquals(ResourceText.get("qtj_chkupdt_err") + "|3|" + Dialogs.noAction, messages.elementAt(0));
            assertNull(manager.downloadUrl);
        } finally {
            AppState.setServerUrl("9", url);
        }
    }
}
