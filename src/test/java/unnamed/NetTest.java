package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Page loads in the started MIDlet's browser through the program's own chain (Browser ->
 * RequestDispatcher -> HttpClient -> HttpCommunicator -> broker stand-in -> BrokerParser ->
 * WapPageLoader -> Parser -> EventLog -> Browser) against the stand-in server.
 */
public class NetTest {

    private static StandInServer server;
    private static Browser browser;
    private static File fsRoot;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("net").toFile();
        System.setProperty("user.home", home.getPath());
        fsRoot = new File(home, ".microemulator/filesystem");
        server = StandInServer.start(0, new File("stubs/pages"));
        browser = Emulator.manager().browser;
        GlobalConfig.serverAddress = server.base() + "broker";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void pageWithImageLoadsThroughTheBroker() throws Exception {
        assertTrue(Emulator.open(server.base() + "hello.wml").indexOf("Hello from the stand-in site.") >= 0);
        for (int i = 0; i < 100 && RequestDispatcher.getInstance().getImage(server.base() + "logo.png") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(RequestDispatcher.getInstance().getImage(server.base() + "logo.png"));
    }

    @Test
    public void backAndForwardComeFromThePageCache() throws Exception {
        Emulator.open(server.base() + "hello.wml");
        Emulator.open(server.base() + "page2.xhtml");
        String broker = GlobalConfig.serverAddress;
        GlobalConfig.serverAddress = "http://127.0.0.1:1/broker";
        try {
            assertTrue(browser.goBack());
            assertTrue(Emulator.shown(server.base() + "hello.wml", null).indexOf("Hello from") >= 0);
            assertTrue(browser.goForward());
            assertTrue(Emulator.shown(server.base() + "page2.xhtml", null).indexOf("page two") >= 0);
        } finally {
            GlobalConfig.serverAddress = broker;
        }
    }

    @Test
    public void redirectIsFollowedAndItsCookieKept() throws Exception {
        FormPage old = browser.currentPage;
        browser.loadUrl(server.base() + "redirect?to=cookie-set.xhtml");
        assertTrue(Emulator.shown(server.base() + "cookie-set.xhtml", old).indexOf("A cookie was set.") >= 0);
        String text = Emulator.open(server.base() + "cookie-read.xhtml");
        assertTrue(text, text.indexOf("visit=stand-in") >= 0);
    }

    /** Job 5: a WML timer card and a Refresh header each load the next page by themselves. */
    @Test
    public void timerCardAndRefreshMoveOnByThemselves() throws Exception {
        Emulator.open(server.base() + "timer.wml");
        assertTrue(Emulator.shown(server.base() + "hello.wml", null).indexOf("Hello from") >= 0);
        Emulator.open(server.base() + "refresh.xhtml");
        assertTrue(Emulator.shown(server.base() + "hello.wml", null).indexOf("Hello from") >= 0);
    }

    /** Job 6: a script element's event and the changed field go to the broker; its answer is shown. */
    @Test
    public void scriptEventIsAnsweredThroughTheBroker() throws Exception {
        String url = server.base() + "script.xhtml";
        Emulator.open(url);
        Vector items = browser.currentPage.items;
        browser.currentPage.focusItem((Element) items.elementAt(0));
        browser.setFieldText("abc");
        browser.currentPage.focusItem((Element) items.elementAt(1));
        browser.activate(true);
        String text = "";
        for (int i = 0; i < 100 && text.indexOf("jsevent") < 0; i++) {
            Thread.sleep(50);
            text = Emulator.shown(url, null);
        }
        assertTrue(text, text.indexOf("jsevent = -73") >= 0 && text.indexOf(" = abc") >= 0);
    }

    @Test
    public void gzippedPageIsDecoded() throws Exception {
        assertTrue(Emulator.open(server.base() + "gzip.xhtml").indexOf("came gzip'd") >= 0);
    }

    @Test
    public void addressNobodyAnswersShowsTheErrorPage() throws Exception {
        String text = Emulator.open("http://127.0.0.1:1/nothing.wml");
        assertTrue(text, text.indexOf("could not be opened. Error code: 502") >= 0);
    }

    /** Job 16: the upload action on the own host posts the file chosen, as multipart form data. */
    @Test
    public void uploadActionPostsTheChosenFile() throws Exception {
        File file = new File(fsRoot, "c/note.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "twelve bytes".getBytes("UTF-8"));
        Upload.file = "file:///c/note.txt";
        String text = Emulator.open(server.base() + "upload.xhtml?KmttWap_Act=2");
        assertTrue(text, text.indexOf("file = note.txt, 12 bytes") >= 0);
        assertEquals("twelve bytes", new String((byte[]) server.uploads.get("note.txt"), "UTF-8"));
    }
}
