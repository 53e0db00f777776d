package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Page loads through the program's own chain (Browser -> RequestDispatcher -> HttpClient ->
 * HttpCommunicator -> broker stand-in -> BrokerParser -> WapPageLoader -> Parser -> EventLog ->
 * Browser) against the stand-in server.
 */
public class NetTest {

    private static StandInServer server;
    private static Graphics graphics;
    private static File fsRoot;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("net").toFile();
        System.setProperty("user.home", home.getPath());
        fsRoot = new File(home, ".microemulator/filesystem");
        Emulator.device();
        server = StandInServer.start(0, new File("stubs/pages"));
        GlobalConfig.serverAddress = server.base() + "broker";
        graphics = Image.createImage(240, 320).getGraphics();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Browser browser() {
        Browser browser = new Browser(new RecordingView());
        browser.setViewportRange(240, 300, 0);
        return browser;
    }

    /** The text of the page on screen once it shows url (paint commits a loaded page). */
    private static String shown(Browser browser, String url) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            browser.paint(graphics);
            FormPage page = browser.currentPage;
            if (page != null && page.page != null && page.complete && url.equals(page.url)) {
                StringBuffer text = new StringBuffer();
                ElementList elements = page.page.outBuffer;
                for (int k = 0; k < elements.size(); k++) {
                    Element e = (Element) elements.elementAt(k);
                    Element[] lines = e.parts != null ? e.parts : new Element[] {e};
                    for (int j = 0; j < lines.length; j++) {
                        String s = lines[j].getAttribute((short) 155);
                        text.append(s == null ? "" : s).append(' ');
                    }
                }
                return text.toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + url);
    }

    @Test
    public void pageWithImageLoadsThroughTheBroker() throws Exception {
        Browser browser = browser();
        browser.loadUrl(server.base() + "hello.wml");
        assertTrue(shown(browser, server.base() + "hello.wml").indexOf("Hello from the stand-in site.") >= 0);
        for (int i = 0; i < 100 && RequestDispatcher.getInstance().getImage(server.base() + "logo.png") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(RequestDispatcher.getInstance().getImage(server.base() + "logo.png"));
    }

    @Test
    public void backAndForwardComeFromThePageCache() throws Exception {
        Browser browser = browser();
        browser.loadUrl(server.base() + "hello.wml");
        shown(browser, server.base() + "hello.wml");
        browser.loadUrl(server.base() + "page2.xhtml");
        shown(browser, server.base() + "page2.xhtml");
        String broker = GlobalConfig.serverAddress;
        GlobalConfig.serverAddress = "http://127.0.0.1:1/broker";
        try {
            assertTrue(browser.goBack());
            assertTrue(shown(browser, server.base() + "hello.wml").indexOf("Hello from") >= 0);
            assertTrue(browser.goForward());
            assertTrue(shown(browser, server.base() + "page2.xhtml").indexOf("page two") >= 0);
        } finally {
            GlobalConfig.serverAddress = broker;
        }
    }

    @Test
    public void redirectIsFollowedAndItsCookieKept() throws Exception {
        Browser browser = browser();
        browser.loadUrl(server.base() + "redirect?to=cookie-set.xhtml");
        assertTrue(shown(browser, server.base() + "cookie-set.xhtml").indexOf("A cookie was set.") >= 0);
        browser.loadUrl(server.base() + "cookie-read.xhtml");
        String text = shown(browser, server.base() + "cookie-read.xhtml");
        assertTrue(text, text.indexOf("visit=stand-in") >= 0);
    }

    /** Job 5: a WML timer card and a Refresh header each load the next page by themselves. */
    @Test
    public void timerCardAndRefreshMoveOnByThemselves() throws Exception {
        Browser browser = browser();
        browser.loadUrl(server.base() + "timer.wml");
        shown(browser, server.base() + "timer.wml");
        assertTrue(shown(browser, server.base() + "hello.wml").indexOf("Hello from") >= 0);
        browser.loadUrl(server.base() + "refresh.xhtml");
        shown(browser, server.base() + "refresh.xhtml");
        assertTrue(shown(browser, server.base() + "hello.wml").indexOf("Hello from") >= 0);
    }

    /** Job 6: a script element's event and the changed field go to the broker; its answer is shown. */
    @Test
    public void scriptEventIsAnsweredThroughTheBroker() throws Exception {
        Browser browser = browser();
        String url = server.base() + "script.xhtml";
        browser.loadUrl(url);
        shown(browser, url);
        Vector items = browser.currentPage.items;
        browser.currentPage.focusItem((Element) items.elementAt(0));
        browser.setFieldText("abc");
        browser.currentPage.focusItem((Element) items.elementAt(1));
        browser.activate(true);
        String text = "";
        for (int i = 0; i < 100 && text.indexOf("jsevent") < 0; i++) {
            Thread.sleep(50);
            text = shown(browser, url);
        }
        assertTrue(text, text.indexOf("jsevent = -73") >= 0 && text.indexOf(" = abc") >= 0);
    }

    @Test
    public void gzippedPageIsDecoded() throws Exception {
        Browser browser = browser();
        browser.loadUrl(server.base() + "gzip.xhtml");
        assertTrue(shown(browser, server.base() + "gzip.xhtml").indexOf("came gzip'd") >= 0);
    }

    @Test
    public void addressNobodyAnswersShowsTheErrorPage() throws Exception {
        Browser browser = browser();
        browser.loadUrl("http://127.0.0.1:1/nothing.wml");
        String text = shown(browser, "http://127.0.0.1:1/nothing.wml");
        assertTrue(text, text.indexOf("could not be opened. Error code: 502") >= 0);
    }

    /** Job 16: the upload action on the own host posts the file chosen, as multipart form data. */
    @Test
    public void uploadActionPostsTheChosenFile() throws Exception {
        File file = new File(fsRoot, "c/note.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "twelve bytes".getBytes("UTF-8"));
        Upload.file = "file:///c/note.txt";
        Browser browser = browser();
        browser.loadUrl(server.base() + "upload.xhtml?KmttWap_Act=2");
        String text = shown(browser, server.base() + "upload.xhtml?KmttWap_Act=2");
        assertTrue(text, text.indexOf("file = note.txt, 12 bytes") >= 0);
        assertEquals("twelve bytes", new String((byte[]) server.uploads.get("note.txt"), "UTF-8"));
    }

    @Test
    public void brokerReplyIsReadChunkByChunk() {
        byte[] reply = ByteUtils.toUtf8Bytes("session: s1\ntoken: t\ncookie: a=1; Path=/\n\n"
                + "kind: 55\nurl: http://h/p\ntype: text/vnd.wap.wml\nlength: 6\n\n<wml/>"
                + "kind: 52\nurl: http://h/i.png\ntype: image/png\nlength: 3\n\nPNG");
        HttpRequest request = new HttpRequest(55, "http://h/p", null);
        request.key = "k";
        BrokerParser parser = new BrokerParser();
        Vector parts = new Vector();
        for (int i = 0; i < reply.length; i += 5) {
            boolean more = i + 5 < reply.length;
            Object[] found = parser.parse(request, reply, i, Math.min(5, reply.length - i), more);
            for (int k = 0; k < found.length; k++) {
                parts.addElement(found[k]);
            }
        }
        assertEquals("s1", parser.header.sessionId);
        assertEquals("a=1; Path=/", parser.cookies[0].elementAt(0));
        // The page as its bytes came, then the image, held back and marked as the reply's end.
        HttpRequest image = (HttpRequest) parts.lastElement();
        assertEquals(52, image.timeout);
        assertEquals("k", image.key);
        assertTrue(image.connected && !request.connected);
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < parts.size() - 1; i++) {
            assertTrue(parts.elementAt(i) == request);
            page.append(new String(request.getResponse()));
        }
        assertEquals("<wml/>", page.toString());
        assertTrue(!request.ready);
    }
}
