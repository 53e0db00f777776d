package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.key;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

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
        server = Emulator.serve();
        browser = Emulator.manager().browser;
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
            assertTrue(Emulator.shown(server.base() + "hello.wml", () -> key(-7)).indexOf("Hello from") >= 0);
            assertTrue(Emulator.shown(server.base() + "page2.xhtml", () -> {
                key(-6);
                key('3'); // Forward
            }).indexOf("page two") >= 0);
        } finally {
            GlobalConfig.serverAddress = broker;
        }
    }

    @Test
    public void redirectIsFollowedAndItsCookieKept() throws Exception {
        assertTrue(Emulator.shown(server.base() + "cookie-set.xhtml", () -> browser.loadUrl(server.base() + "redirect?to=cookie-set.xhtml"))
                .indexOf("A cookie was set.") >= 0);
        String text = Emulator.open(server.base() + "cookie-read.xhtml");
        assertTrue(text, text.indexOf("visit=stand-in") >= 0);
    }

    /** A WML timer card and a Refresh header each load the next page by themselves. */
    @Test
    public void timerCardAndRefreshMoveOnByThemselves() throws Exception {
        Emulator.open(server.base() + "timer.wml");
        assertTrue(Emulator.shown(server.base() + "hello.wml", () -> {}).indexOf("Hello from") >= 0);
        Emulator.open(server.base() + "refresh.xhtml");
        assertTrue(Emulator.shown(server.base() + "hello.wml", () -> {}).indexOf("Hello from") >= 0);
    }

    /** A script element's event and the changed field go to the broker; its answer is shown. */
    @Test
    public void scriptEventIsAnsweredThroughTheBroker() throws Exception {
        String url = server.base() + "script.xhtml";
        Emulator.open(url);
        Emulator.focus("q");
        browser.setFieldText("abc");
        Emulator.focus("More");
        String text = Emulator.shown(url, () -> key(DisplayCanvas.current().getKeyCode(Canvas.FIRE)));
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

    /**
     * A file chosen from a file field's list of the file system goes into the field, and
     * the upload action on the own host posts it as multipart form data; the post action (3)
     * posts without it.
     */
    @Test
    public void fileChosenInAFileFieldIsPostedByTheUploadAction() throws Exception {
        File file = new File(fsRoot, "c/note.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "twelve bytes".getBytes("UTF-8"));
        Emulator.open(server.base() + "forms.xhtml");
        Emulator.focus("file");
        key(DisplayCanvas.current().getKeyCode(Canvas.FIRE));
        List list = (List) Emulator.phone(List.class);
        for (String name : new String[] { "c/", "note.txt" }) {
            for (int row = 0; row < list.size(); row++) {
                list.setSelectedIndex(row, list.getString(row).equals(name));
            }
            Emulator.command(list, null); // Select: a folder opens, a file is chosen
        }
        assertEquals("file:///c/note.txt", ((InputElement) Emulator.find("file")).value);
        String text = Emulator.open(server.base() + "upload.xhtml?KmttWap_Act=2");
        assertTrue(text, text.indexOf("file = note.txt, 12 bytes") >= 0);
        assertEquals("twelve bytes", new String(server.uploads.get("note.txt"), "UTF-8"));
        // the post action: a POST without the file, as the browser's history holds it
        browser.loadUrl(server.base() + "echo.xhtml?KmttWap_Act=3");
        HistoryEntry post = (HistoryEntry) browser.history.lastElement();
        assertEquals("POST", post.method);
        assertNull(post.body);
    }
}
