/*
 * Tests the page parser on its own by feeding WML or XHTML bytes to a Parser bound to a fresh
 * CacheEntry, then inspecting the DataRecord it fills. That record holds an outBuffer of laid-out
 * elements and an inBuffer of form actions. The helpers filter elements by type, join their line
 * parts' text and look up actions by id. The tests cover select values and entities, script
 * handler ids, line wrapping at a narrowed content width, incremental feeding compared with a
 * whole feed, a charset taken from a meta tag, and the error page of a load whose broker does not
 * answer.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParserTest {

    @BeforeClass
    public static void boot() {
        // The MIDlet is started once for the class because the last test waits for its
        // ScreenManager and loads through that browser.
        Emulator.start("unnamed.Dialogs");
    }

    /**
     * The page and base URL are the same, and the parser writes into entry.record, which each test
     * reads afterwards.
     */
    private static CacheEntry entry(String sessionKey) {
        CacheEntry entry = new CacheEntry();
        entry.sessionKey = sessionKey;
        entry.pageUrl = entry.baseUrl = "http://127.0.0.1/page";
        entry.record = new DataRecord();
        return entry;
    }

    /**
     * The whole page goes in one feed as UTF-8 bytes; incrementalFeedMatchesWholeFeed uses this
     * result as its reference.
     */
    private static DataRecord parse(String page) throws Exception {
        CacheEntry entry = entry("7");
        new Parser(entry, entry.record, false).feed(page.getBytes("UTF-8"));
        return entry.record;
    }

    /**
     * Keeps outBuffer order and gives an empty vector when no element has that type.
     */
    private static Vector elements(DataRecord record, int type) {
        Vector found = new Vector();
        for (int i = 0; i < record.outBuffer.size(); i++) {
            Element e = (Element) record.outBuffer.elementAt(i);
            if (e.type == type) {
                found.addElement(e);
            }
        }
        return found;
    }

    private static Element first(DataRecord record, int type) {
        // Throws ArrayIndexOutOfBoundsException when no element of the type exists, which fails
        // the test.
        return (Element) elements(record, type).elementAt(0);
    }

    /**
     * An element without parts gives its own attribute 155; one with parts gives each part's text
     * followed by '|', so lines "a" and "b" give "a|b|".
     */
    private static String text(Element e) {
        if (e.parts == null) {
            return e.getAttribute((short) 155);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < e.parts.length; i++) {
            sb.append(e.parts[i].getAttribute((short) 155)).append('|');
        }
        return sb.toString();
    }

    /**
     * Returns null when no action has the id.
     */
    private static FormAction action(DataRecord record, int id) {
        for (int i = 0; i < record.inBuffer.size(); i++) {
            FormAction a = (FormAction) record.inBuffer.elementAt(i);
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Rules no sample page reaches: entities in text; a WML select's value picks its option (a
     * multiple one's, each value between ';'s), an option without a value is matched by its text,
     * an optgroup's title is a row that is no option; a do of type prev is a "Back" link to prev.
     */
    @Test
    public void wmlSelectValuesTextEntitiesAndPrevDo() throws Exception {
        DataRecord record = parse("<wml><card><p>Fish &amp; chips&#8230;"
                + "<select name=\"c\" value=\"g\"><optgroup title=\"Colours\">"
                + "<option value=\"r\">Red</option><option>g</option></optgroup></select>"
                + "<select name=\"t\" multiple=\"true\" value=\"a;c\">"
                + "<option value=\"a\">A</option><option value=\"b\">B</option>"
                + "<option value=\"c\">C</option></select>"
                + "<do type=\"prev\"><prev/></do></p></card></wml>");
        assertEquals("Fish & chips\u2026", text(first(record, 1)));

        SelectElement c = (SelectElement) first(record, 22);
        assertEquals("Colours", ((TextItem) c.options.elementAt(0)).text);
        // Row 0 is the optgroup title, "Red" is row 1 and the value-less option is row 2, matched
        // by its text "g" against the value "g".
        assertEquals(2, c.selectedIndex);
        SelectElement t = (SelectElement) first(record, 23);
        assertTrue(((SelectOption) t.options.elementAt(0)).selected);
        assertFalse(((SelectOption) t.options.elementAt(1)).selected);
        assertTrue(((SelectOption) t.options.elementAt(2)).selected);

        Element back = first(record, 49);
        assertEquals("Back", text(back));
        // The link's attribute 201 holds the id of the action it triggers.
        assertEquals(2, action(record, back.getIntAttribute((short) 201)).type);
    }

    /** onclick marks a script node (200), onchange goes to the options, and every field gets a script id (199). */
    @Test
    public void scriptHandlersMarkScriptNodes() throws Exception {
        DataRecord record = parse("<html><body><p><a href=\"#\" onclick=\"run()\">Run</a> <a href=\"x\">Plain</a>"
                + "<select name=\"s\" onchange=\"pick()\"><option>1</option><option>2</option></select>"
                + "<input name=\"t\"/></p></body></html>");
        Vector links = elements(record, 49);
        int node = ((Element) links.elementAt(0)).getIntAttribute((short) 200);
        assertTrue(node > 0);
        // A link without onclick reads Integer.MIN_VALUE here, not a node number.
        assertEquals(Integer.MIN_VALUE, ((Element) links.elementAt(1)).getIntAttribute((short) 200));
        SelectElement s = (SelectElement) first(record, 22);
        int selectNode = ((SelectOption) s.options.elementAt(1)).scriptNode;
        // Script ids rise in document order: the link's node comes first, then the select's, then
        // the input's.
        assertTrue(selectNode > node);
        assertEquals(selectNode, s.getIntAttribute((short) 199));
        assertTrue(first(record, 30).getIntAttribute((short) 199) > selectNode);
    }

    /** Text wraps at blanks into one part per line within the width; a word wider than a line is cut; the height covers it all. */
    @Test
    public void textIsSplitIntoLinesByFontAndWidth() throws Exception {
        int width = GlobalGeom.contentWidth;
        // The global width is narrowed so the short sentence must wrap, and the finally block
        // restores it for later tests.
        GlobalGeom.contentWidth = 100;
        try {
            DataRecord record = parse("<wml><card><p>one two three four five six seven eight nine ten "
                    + "<a href=\"l\">link</a></p><p>Abcdefghijklmnopqrstuvwxyzabcdefghij</p></card></wml>");
            // Each line advances by the font height plus the theme's spacing, so part i sits at
            // run.y + i * lineHeight.
            int lineHeight = AppState.getFontHeight(AppState.defaultFontSize) + Platform.theme().lineSpacing();
            Vector texts = elements(record, 1);
            Element run = (Element) texts.elementAt(0);
            assertTrue(run.parts.length >= 2);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < run.parts.length; i++) {
                Element part = run.parts[i];
                // Every part must end at least 6 px inside the 100 px width.
                assertTrue(part.x + part.width <= 100 - 6);
                assertEquals(run.y + i * lineHeight, part.y);
                joined.append(i > 0 ? " " : "").append(part.getAttribute((short) 155));
            }
            // Joining the parts with single spaces gives back the source text, so a break only
            // drops the blank it falls on.
            assertEquals("one two three four five six seven eight nine ten ", joined.toString());
            Element last = run.parts[run.parts.length - 1];
            Element link = first(record, 49);
            assertEquals(last.y, link.y);
            // The link continues on the text's last line, starting where that line's text ends.
            assertEquals(last.x + last.width, link.x);

            Element word = (Element) texts.elementAt(1);
            assertEquals(link.y + lineHeight, word.y);
            assertTrue(word.parts.length >= 2);
            // The continuation of a word cut for being wider than a line starts at x 2.
            assertEquals(2, word.parts[1].x);
            Element end = word.parts[word.parts.length - 1];
            assertTrue(record.height >= end.y + end.height);
        } finally {
            GlobalGeom.contentWidth = width;
        }
    }

    /** Fed as it arrives, the page comes out as when fed whole; a tag or character cut at the end waits for the rest. */
    @Test
    public void incrementalFeedMatchesWholeFeed() throws Exception {
        String page = "<wml><card title=\"Caf\u00e9\"><p>Gr\u00fc\u00dfe aus K\u00f6ln, <a href=\"a\">ein Link</a> "
                + "und mehr Text, der umbricht.<br/><input name=\"n\" value=\"\u4e2d\u6587\"/></p></card></wml>";
        byte[] bytes = page.getBytes("UTF-8");
        DataRecord whole = parse(page);

        CacheEntry entry = entry("7");
        Parser parser = new Parser(entry, entry.record, false);
        // Each pass feeds a longer prefix from the start, of 1, 6, 11 and more bytes; parser.pos
        // shows how far the parser consumed.
        for (int n = 1; n <= bytes.length; n += 5) {
            byte[] received = new byte[Math.min(n, bytes.length)];
            System.arraycopy(bytes, 0, received, 0, received.length);
            parser.feed(received);
            assertTrue(parser.pos <= received.length);
            if (n == 6) {
                // At n = 6 the prefix is "<wml><", so the cut '<' is not consumed and pos stops at
                // 5.
                assertEquals(5, parser.pos);
            }
        }
        // A final feed of all the bytes completes the page and sets done.
        parser.feed(bytes);
        assertTrue(parser.done);
        // The dump compares type, position, size and text of each element, plus the record height.
        assertEquals(dump(whole), dump(entry.record));
        assertEquals("\u4e2d\u6587", ((InputElement) first(entry.record, 30)).value);
    }

    private static String dump(DataRecord record) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < record.outBuffer.size(); i++) {
            Element e = (Element) record.outBuffer.elementAt(i);
            sb.append(e.type).append(' ').append(e.x).append(',').append(e.y).append(' ').append(e.width).append('x')
                    .append(e.height).append(' ').append(text(e)).append('\n');
        }
        return sb.append(record.height).toString();
    }

    /** The charset of a Content-Type meta decodes the text after it. */
    @Test
    public void charsetFromContentTypeMeta() throws Exception {
        // The head is pure ASCII. The body's é is the single byte 0xE9, which is not valid UTF-8
        // before '<', so correct text shows the meta's charset decoded it.
        byte[] head = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/></head><body><p>".getBytes("ISO-8859-1");
        byte[] body = "caf\u00e9</p></body></html>".getBytes("ISO-8859-1");
        byte[] page = new byte[head.length + body.length];
        System.arraycopy(head, 0, page, 0, head.length);
        System.arraycopy(body, 0, page, head.length, body.length);
        CacheEntry entry = entry("7");
        new Parser(entry, entry.record, false).feed(page);
        assertEquals("caf\u00e9", text(first(entry.record, 1)));
    }

    /** A load whose broker does not answer shows the error page with the code of a network error (6001). */
    @Test
    public void failedLoadShowsTheErrorPageWithItsCode() throws Exception {
        // Waits up to 200 × 50 ms for the started MIDlet's ScreenManager to become current.
        for (int i = 0; i < 200 && !(DisplayCanvas.current().getCurrent() instanceof ScreenManager); i++) {
            Thread.sleep(50);
        }
        Browser browser = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser;
        // Letting the queued home page finish first keeps it from replacing the error page
        // afterwards.
        Emulator.shown(Dialogs.HOME_URL, null); // the start's home page load, queued, comes first
        GlobalConfig.serverAddress = "http://127.0.0.1:1/broker"; // nothing listens there
        browser.loadUrl("http://127.0.0.1:1/page.wml");
        // Waits until the failed URL is the current page and that page is complete.
        for (int i = 0; i < 200 && !("http://127.0.0.1:1/page.wml".equals(browser.getPageUrl()) && browser.currentPage.complete); i++) {
            Thread.sleep(50); // the emulator's paint shows the page
        }
        DataRecord page = browser.currentPage.page;
        assertEquals("Error", first(page, 8).getAttribute((short) 156));
        StringBuffer all = new StringBuffer();
        Vector texts = elements(page, 1);
        for (int i = 0; i < texts.size(); i++) {
            all.append(text((Element) texts.elementAt(i))).append(' ');
        }
        // The texts are joined with spaces so the code can be searched wherever the lines broke.
        assertTrue(all.toString(), all.toString().indexOf("Error code: 6001") >= 0);
    }
}
