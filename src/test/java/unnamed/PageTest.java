package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.key;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms, selection, pointer, element info and action urls in the started MIDlet's browser, driven
 * by keys and pointer through its screen, on pages the Parser lays out (loaded the way a saved
 * state is reopened: Browser.restoreState); what a submit sends is the request the browser made.
 */
public class PageTest {

    /** A host that takes connections and never answers, so requests stay pending. */
    static String BASE;
    static final Vector held = new Vector();

    static final String FORMS = "<html><head><title>Forms</title></head><body>"
            + "<p>The quick brown fox jumps over the lazy dog and keeps running far past the edge of this narrow screen.</p>"
            + "<p>Second paragraph.</p><p>Third.</p><p>Fourth.</p><p>Fifth.</p><p>Sixth.</p><a href=\"next.html\">Next</a>"
            + "<form action=\"echo\" method=\"get\"><input type=\"text\" name=\"q\" value=\"a b\"/>"
            + "<input type=\"checkbox\" name=\"c\" value=\"on\"/>"
            + "<select name=\"s\"><option value=\"x\">X</option><option value=\"y\">Y</option></select>"
            + "<select name=\"m\" multiple=\"multiple\"><option value=\"1\">One</option><option value=\"2\">Two</option>"
            + "<option value=\"3\">Three</option></select>"
            + "<input type=\"submit\" name=\"g1\" value=\"Get\"/><input type=\"reset\" value=\"Reset\"/></form>"
            + "<form action=\"echo\" method=\"post\"><input type=\"text\" name=\"user\" value=\"\"/>"
            + "<input type=\"password\" name=\"pwd\"/><input type=\"submit\" name=\"g2\" value=\"Post\"/></form>"
            + "<form action=\"echo\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"text\" name=\"t\" value=\"v\"/>"
            + "<input type=\"file\" name=\"f\"/><input type=\"submit\" name=\"g3\" value=\"Up\"/></form>"
            + "</body></html>";

    static final String WML = "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"W\"><p>"
            + "<input name=\"u\" format=\"2N\"/>"
            + "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
            + "<anchor>Go<go href=\"/p?x=$(u)\" method=\"post\"><postfield name=\"a\" value=\"$(u:escape)\"/>"
            + "<postfield name=\"b\" value=\"$s\"/></go></anchor></p></card></wml>";

    static ScreenManager manager;

    @BeforeClass
    public static void boot() throws Exception {
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) held.addElement(silent.accept());
                } catch (Exception e) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        BASE = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        Emulator.start("unnamed.Dialogs");
        GlobalConfig.serverAddress = BASE;
        for (int i = 0; i < 200 && (AppState.liteStatus == 1 || !(DisplayCanvas.current().getCurrent() instanceof ScreenManager)); i++) {
            Thread.sleep(50); // the start's login to the tests' settings.txt address ends
        }
        manager = (ScreenManager) DisplayCanvas.current().getCurrent();
    }

    static void fire() {
        key(DisplayCanvas.current().getKeyCode(Canvas.FIRE));
    }

    static void pointer(int type, int x, int y) {
        manager.onEvent(new InputEvent(type, x, y));
    }

    /** The started MIDlet's browser on markup from url. */
    static Browser open(String markup, String url) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(url);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(1);
        Browser b = manager.browser;
        b.restoreState(markup.getBytes("UTF-8"), bytes.toByteArray());
        assertTrue("the page was parsed", b.hasPage());
        b.currentPage.contentHeight = b.currentPage.page.height;
        return b;
    }

    /** The field, select or button named (or labelled) name, else the first element whose text starts with name. */
    static Element find(Browser b, String name) {
        ElementList list = b.currentPage.page.outBuffer;
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            String text = FormPage.getItemText((Element) o, 0);
            if (o instanceof InputElement && (name.equals(((InputElement) o).name) || name.equals(((InputElement) o).value))
                    || o instanceof SelectElement && name.equals(((SelectElement) o).name)
                    || text != null && text.startsWith(name)) {
                return (Element) o;
            }
        }
        throw new AssertionError("no element " + name);
    }

    static void focus(Browser b, String name) {
        assertTrue(name + " takes focus", b.currentPage.focusItem(find(b, name)));
    }

    /** The request the browser made last, as its history holds it. */
    static HttpRequest2 sent(Browser b) {
        return (HttpRequest2) b.history.lastElement();
    }

    /** Opens the select's popup with Fire, moves the highlight to row and picks it. */
    static void pick(Browser b, String select, int row) {
        focus(b, select);
        fire();
        assertEquals(102, b.state);
        SelectElement s = (SelectElement) find(b, select);
        while (s.highlighted < row) key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        while (s.highlighted > row) key(DisplayCanvas.current().getKeyCode(Canvas.UP));
        fire();
    }

    @Test
    public void formSubmitsByGetPostAndMultipartAndResets() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        focus(b, "q");
        b.setFieldText("changed");
        focus(b, "c");
        fire();
        pick(b, "s", 1);
        focus(b, "Reset");
        fire();
        assertEquals("a b", ((InputElement) find(b, "q")).value);
        assertFalse(((InputElement) find(b, "c")).checked);
        focus(b, "c");
        fire();
        // a multiple select: Fire ticks the highlighted option, the left soft key closes the popup keeping the ticks
        pick(b, "m", 0);
        assertEquals(102, b.state);
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        key(DisplayCanvas.current().getKeyCode(Canvas.DOWN));
        fire();
        key(-6);
        assertEquals(101, b.state);
        focus(b, "g1");
        fire();
        HttpRequest2 get = sent(b);
        assertEquals("GET", get.method);
        assertEquals(BASE + "echo?q=a+b&c=on&s=x&m=1&m=3&g1=Get", get.url);

        b = open(FORMS, BASE + "forms.html");
        focus(b, "user");
        b.setFieldText("ann");
        focus(b, "g2");
        fire();
        assertEquals("POST", sent(b).method);
        assertEquals("user=ann&pwd=&g2=Post", new String(sent(b).body, "UTF-8"));

        focus(b, "g3");
        fire();
        String body = new String(sent(b).body, "UTF-8");
        assertTrue(body, body.indexOf("name=\"t\"\r\n\r\nv\r\n") > 0);
        assertTrue(body, body.indexOf("name=\"f\"; filename=\"\"") > 0);
        assertTrue(body.trim().endsWith("--"));
    }

    @Test
    public void wmlGoSendsPostfieldsWithVariablesAndNumbersEditInline() throws Exception {
        Browser b = open(WML, BASE + "card.wml");
        focus(b, "u");
        fire();
        assertEquals("a format with 'N' edits inline", 103, b.state);
        key('1');
        key('2');
        key('3');
        assertEquals("format 2N takes two digits", "12", ((InputElement) find(b, "u")).value);
        fire();
        pick(b, "s", 1);
        focus(b, "Go");
        fire();
        HttpRequest2 go = sent(b);
        assertEquals(BASE + "p?x=12", go.url);
        assertEquals("POST", go.method);
        assertEquals("a=12&b=b", new String(go.body, "UTF-8"));
    }

    @Test
    public void selectionRunsAcrossLinesAndIsPainted() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        Element para = find(b, "The quick brown fox");
        assertTrue("the paragraph wraps", para.parts != null && para.parts.length > 1);
        b.currentPage.focus = para;
        b.resetCursor();
        b.saveSelection();
        b.moveCursorToNextText();
        for (int i = 0; i < 3; i++) {
            b.moveCursorNextChar();
        }
        String first = FormPage.getItemText(para, 0);
        assertEquals(first + FormPage.getItemText(para, 1).substring(0, 3), b.getSelectedContent());

        Image shot = Image.createImage(176, 208);
        b.paint(shot.getGraphics());
        int[] row = new int[60];
        Element line = para.parts[0];
        shot.getRGB(row, 0, 60, line.x, line.y + line.height / 2, 60, 1);
        boolean marked = false;
        for (int i = 0; i < row.length; i++) {
            marked |= (row[i] & 0xFFFFFF) == 0xB4D5FF;
        }
        assertTrue("the selected line is painted marked", marked);
        b.clearSelection();
    }

    @Test
    public void pointerTapFollowsALinkDragScrollsAndTapsPickInThePopup() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        assertTrue("the page is longer than the view", b.currentPage.contentHeight > b.currentPage.viewHeight + 40);
        pointer(260, 100, 100);
        pointer(261, 100, 60);
        pointer(262, 100, 60);
        assertEquals(-40, b.currentPage.scrollY);

        SelectElement s = (SelectElement) find(b, "s");
        focus(b, "s");
        fire();
        b.paint(Image.createImage(176, 208).getGraphics());
        int y = s.popupBounds.y + b.currentPage.scrollY + s.rowHeight + s.rowHeight / 2;
        pointer(260, s.popupBounds.x + 5, y);
        pointer(262, s.popupBounds.x + 5, y);
        assertEquals("the tapped row is chosen", 1, s.selectedIndex);
        assertEquals(101, b.state);

        Element next = find(b, "Next");
        pointer(260, next.x + 2, next.y + 2 + b.currentPage.scrollY);
        pointer(262, next.x + 2, next.y + 2 + b.currentPage.scrollY);
        assertEquals(BASE + "next.html", sent(b).url);
    }

    @Test
    public void elementInfoDescribesALinkAndAField() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        focus(b, "Next");
        ElementInfo link = b.getCurrentCursor();
        assertEquals(1, link.kind);
        assertEquals("Next", link.text);
        assertEquals(BASE + "next.html", link.link);
        focus(b, "pwd");
        assertEquals("a password field", 5, b.getCurrentCursor().kind);
    }

    @Test
    public void actionUrlsUploadAndPost() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        b.loadUrl(BASE + "up?KmttWap_Act=2");
        assertEquals("POST", sent(b).method);
        assertEquals(BASE + "up?KmttWap_Act=2", sent(b).url);
        b.loadUrl(BASE + "post?KmttWap_Act=3");
        assertEquals("POST", sent(b).method);
    }

    /** Job 15: a font size chosen from the menu lays the page out again from its bytes. */
    @Test
    public void fontSizeChangeLaysThePageOutAgain() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        int height = b.currentPage.page.height;
        b.currentPage.fontSize = 2;
        b.reloadCurrentBytes();
        Graphics g = Image.createImage(176, 120).getGraphics();
        for (int i = 0; i < 100 && b.currentPage.page.height == height; i++) {
            Thread.sleep(50);
            b.paint(g);
        }
        assertTrue(b.currentPage.page.height > height);
        assertEquals(2, b.currentPage.fontSize);
    }

    @Test
    public void serializedStateRestoresFieldsAndScroll() throws Exception {
        Browser b = open(FORMS, BASE + "forms.html");
        focus(b, "q");
        b.setFieldText("kept");
        focus(b, "c");
        fire();
        pick(b, "s", 1);
        b.currentPage.scrollY = -30;
        byte[] state = b.serialize(false);
        byte[] page = b.getPageBytes();

        Browser again = open("<html><body><p>Another page</p></body></html>", BASE + "other.html");
        again.restoreState(page, state);
        assertEquals("kept", ((InputElement) find(again, "q")).value);
        assertTrue(((InputElement) find(again, "c")).checked);
        assertEquals(1, ((SelectElement) find(again, "s")).selectedIndex);
        assertEquals(-30, again.currentPage.scrollY);
    }
}
