package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParserTest {

    @BeforeClass
    public static void boot() {
        Emulator.start("unnamed.Dialogs");
    }

    private static CacheEntry entry(String sessionKey) {
        CacheEntry entry = new CacheEntry();
        entry.sessionKey = sessionKey;
        entry.pageUrl = entry.baseUrl = "http://127.0.0.1/page";
        entry.record = new DataRecord();
        return entry;
    }

    private static DataRecord parse(String page) throws Exception {
        CacheEntry entry = entry("7");
        new Parser(entry, entry.record, false).feed(page.getBytes("UTF-8"));
        return entry.record;
    }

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
        return (Element) elements(record, type).elementAt(0);
    }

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

    private static FormAction action(DataRecord record, int id) {
        for (int i = 0; i < record.inBuffer.size(); i++) {
            FormAction a = (FormAction) record.inBuffer.elementAt(i);
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** A timer card read by the page loader: title, timer, ontimer and an onevent go become the entry's actions. */
    @Test
    public void timerCardGivesThePageLoaderItsTimerAndActions() throws Exception {
        CacheEntry entry = entry("7");
        byte[] page = ("<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
                + "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml><card id=\"start\" title=\"Wait\" ontimer=\"next.wml\">"
                + "<onevent type=\"onenterforward\"><go href=\"enter.wml\"/></onevent><timer value=\"30\"/>"
                + "<p>Moving on&#8230; <a href=\"now.wml\">Go now</a></p></card></wml>").getBytes("UTF-8");
        new Parser(entry, entry.record, false).feed(page);
        entry.complete = true;
        WapPageLoader.getInstance().parseWmlCards(entry);

        assertEquals(1, entry.record.flags);
        assertEquals("Wait", entry.title);
        assertEquals(30, entry.delay);
        assertEquals(2, entry.pendingActions.size());
        PendingAction timer = (PendingAction) entry.pendingActions.elementAt(0);
        PendingAction enter = (PendingAction) entry.pendingActions.elementAt(1);
        assertEquals(2, enter.kind);
        assertEquals("enter.wml", enter.value);
        assertEquals(1, timer.kind);
        assertEquals("next.wml", timer.value);

        assertEquals("Moving on\u2026 ", text(first(entry.record, 1)));
        Element link = first(entry.record, 49);
        assertEquals("Go now", text(link));
        assertEquals(2, link.getIntAttribute((short) 12));
        assertEquals("now.wml", link.getAttribute((short) 110));
        assertTrue(link.isFocusable());
    }

    /** WML fields and tasks: input formats, select values, an anchor with a post go, postfields, setvar and a do. */
    @Test
    public void wmlFieldsAndTasks() throws Exception {
        DataRecord record = parse("<wml><card id=\"f\"><p>Name: <input name=\"user\" format=\"*M\" maxlength=\"8\" value=\"bob\"/>"
                + "<input name=\"pin\" type=\"password\" format=\"4N\"/>"
                + "<select name=\"color\" value=\"g\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select>"
                + "<select name=\"tags\" multiple=\"true\" value=\"a;c\"><option value=\"a\">A</option>"
                + "<option value=\"b\" onpick=\"b.wml\">B</option><option value=\"c\">C</option></select>"
                + "<anchor>Send<go href=\"submit.wml?x=$(user)\" method=\"post\" sendreferer=\"true\">"
                + "<postfield name=\"u\" value=\"$(user)\"/><postfield name=\"c\" value=\"$(color:escape)\"/>"
                + "<setvar name=\"from\" value=\"card\"/></go></anchor>"
                + "<do type=\"prev\"><prev/></do></p></card></wml>");

        Vector inputs = elements(record, 30);
        InputElement user = (InputElement) inputs.elementAt(0);
        InputElement pin = (InputElement) inputs.elementAt(1);
        assertEquals("user", user.name);
        assertEquals(0, user.inputType);
        assertEquals("*M", user.format);
        assertEquals(8, user.getIntAttribute((short) 123));
        assertEquals("bob", user.value);
        assertEquals(1, pin.inputType);
        assertEquals("4N", pin.format);

        SelectElement color = (SelectElement) first(record, 22);
        assertEquals(1, color.selectedIndex);
        assertEquals("Green", ((SelectOption) color.options.elementAt(1)).text);
        SelectElement tags = (SelectElement) first(record, 23);
        assertTrue(tags.multiple);
        assertTrue(((SelectOption) tags.options.elementAt(0)).selected);
        assertFalse(((SelectOption) tags.options.elementAt(1)).selected);
        assertTrue(((SelectOption) tags.options.elementAt(2)).selected);
        assertEquals("b.wml", ((SelectOption) tags.options.elementAt(1)).href);

        Vector links = elements(record, 49);
        Element send = (Element) links.elementAt(0);
        assertEquals("Send", text(send));
        assertEquals(93, send.getIntAttribute((short) 12));
        FormAction go = action(record, send.getIntAttribute((short) 201));
        assertEquals(1, go.type);
        assertEquals(0, go.method);
        assertTrue(go.addReferer);
        assertEquals("submit.wml?x=$(user)", go.value);
        assertEquals(3, go.fields.size());
        Element u = (Element) go.fields.elementAt(0);
        assertEquals(99, u.getIntAttribute((short) 12));
        assertEquals("u", u.getAttribute((short) 127));
        assertEquals("$(user)", u.getAttribute((short) 160));
        assertFalse(u.isFocusable());
        InputElement from = (InputElement) go.fields.elementAt(2);
        assertEquals("from", from.name);
        assertEquals("card", from.value);
        assertTrue(record.outBuffer.indexOf(from) >= 0);

        Element back = (Element) links.elementAt(1);
        assertEquals("Back", text(back));
        assertEquals(2, action(record, back.getIntAttribute((short) 201)).type);
    }

    /** An XHTML form of every field kind, its title and Refresh meta; the form's query as submit sends it. */
    @Test
    public void xhtmlFormFieldsAndQuery() throws Exception {
        DataRecord record = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?><html><head><title>The form</title>"
                + "<meta http-equiv=\"Refresh\" content=\"5; url=/later\"/></head><body>"
                + "<form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"text\" name=\"q\" value=\"a b\"/><input type=\"password\" name=\"pw\"/>"
                + "<input type=\"hidden\" name=\"h\" value=\"1\"/>"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked=\"checked\"/>"
                + "<input type=\"radio\" name=\"r\" value=\"1\"/><input type=\"radio\" name=\"r\" value=\"2\" checked=\"checked\"/>"
                + "<select name=\"s\"><optgroup label=\"G\"><option>one</option><option selected=\"selected\" value=\"2\">two</option></optgroup></select>"
                + "<textarea name=\"t\">hi &amp; bye</textarea><input type=\"file\" name=\"f\"/>"
                + "<input type=\"submit\" name=\"go\" value=\"Send\"/><input type=\"reset\"/></form></body></html>");

        assertEquals(3, record.flags);
        Element title = first(record, 8);
        assertEquals(95, title.getIntAttribute((short) 12));
        assertEquals("The form", title.getAttribute((short) 156));
        HttpHeader refresh = (HttpHeader) record.children.elementAt(0);
        assertEquals("Refresh", refresh.name);
        assertEquals("5; url=/later", refresh.value);

        FormAction form = (FormAction) record.inBuffer.elementAt(0);
        assertEquals("/echo", form.value);
        assertEquals(0, form.method);
        assertEquals("multipart/form-data", form.enctype);
        assertEquals(11, form.fields.size());

        Vector buttons = elements(record, 21);
        InputElement submit = (InputElement) buttons.elementAt(0);
        InputElement reset = (InputElement) buttons.elementAt(1);
        assertEquals(7, submit.inputType);
        assertEquals(8, reset.inputType);
        assertEquals("Reset", reset.value);
        assertSame(form, submit.form);
        Vector checks = elements(record, 15);
        assertEquals(3, checks.size());
        assertEquals("r", ((InputElement) checks.elementAt(1)).group);
        SelectElement s = (SelectElement) first(record, 22);
        assertTrue(s.options.elementAt(0) instanceof TextItem);
        assertEquals(2, s.selectedIndex);
        assertEquals("one", ((SelectOption) s.options.elementAt(1)).value);
        InputElement file = (InputElement) elements(record, 30).lastElement();
        assertEquals(11, file.inputType);

        assertEquals("q=a+b&pw=&h=1&c=yes&r=2&s=2&t=hi+%26+bye&go=Send", form.buildQuery(submit, "utf-8"));
        ((InputElement) checks.elementAt(0)).checked = false;
        form.reset();
        assertTrue(((InputElement) checks.elementAt(0)).checked);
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
        assertEquals(Integer.MIN_VALUE, ((Element) links.elementAt(1)).getIntAttribute((short) 200));
        SelectElement s = (SelectElement) first(record, 22);
        int selectNode = ((SelectOption) s.options.elementAt(1)).scriptNode;
        assertTrue(selectNode > node);
        assertEquals(selectNode, s.getIntAttribute((short) 199));
        assertTrue(first(record, 30).getIntAttribute((short) 199) > selectNode);
    }

    /** Text wraps at blanks into one part per line within the width; a word wider than a line is cut; the height covers it all. */
    @Test
    public void textIsSplitIntoLinesByFontAndWidth() throws Exception {
        int width = GlobalGeom.contentWidth;
        GlobalGeom.contentWidth = 100;
        try {
            DataRecord record = parse("<wml><card><p>one two three four five six seven eight nine ten "
                    + "<a href=\"l\">link</a></p><p>Abcdefghijklmnopqrstuvwxyzabcdefghij</p></card></wml>");
            int lineHeight = AppState.getFontHeight(AppState.defaultFontSize) + Platform.theme().lineSpacing();
            Vector texts = elements(record, 1);
            Element run = (Element) texts.elementAt(0);
            assertTrue(run.parts.length >= 2);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < run.parts.length; i++) {
                Element part = run.parts[i];
                assertTrue(part.x + part.width <= 100 - 6);
                assertEquals(run.y + i * lineHeight, part.y);
                joined.append(i > 0 ? " " : "").append(part.getAttribute((short) 155));
            }
            assertEquals("one two three four five six seven eight nine ten ", joined.toString());
            Element last = run.parts[run.parts.length - 1];
            Element link = first(record, 49);
            assertEquals(last.y, link.y);
            assertEquals(last.x + last.width, link.x);

            Element word = (Element) texts.elementAt(1);
            assertEquals(link.y + lineHeight, word.y);
            assertTrue(word.parts.length >= 2);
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
        for (int n = 1; n <= bytes.length; n += 5) {
            byte[] received = new byte[Math.min(n, bytes.length)];
            System.arraycopy(bytes, 0, received, 0, received.length);
            parser.feed(received);
            assertTrue(parser.pos <= received.length);
            if (n == 6) {
                assertEquals(5, parser.pos);
            }
        }
        parser.feed(bytes);
        assertTrue(parser.done);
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
        byte[] head = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/></head><body><p>".getBytes("ISO-8859-1");
        byte[] body = "caf\u00e9</p></body></html>".getBytes("ISO-8859-1");
        byte[] page = new byte[head.length + body.length];
        System.arraycopy(head, 0, page, 0, head.length);
        System.arraycopy(body, 0, page, head.length, body.length);
        CacheEntry entry = entry("7");
        new Parser(entry, entry.record, false).feed(page);
        assertEquals("caf\u00e9", text(first(entry.record, 1)));
    }

    /** Job 3: a load whose broker does not answer shows the error page with the code of a network error (6001). */
    @Test
    public void failedLoadShowsTheErrorPageWithItsCode() throws Exception {
        for (int i = 0; i < 200 && !(DisplayCanvas.current().getCurrent() instanceof ScreenManager); i++) {
            Thread.sleep(50);
        }
        Browser browser = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser;
        GlobalConfig.serverAddress = "http://127.0.0.1:1/broker"; // nothing listens there
        browser.loadUrl("http://127.0.0.1:1/page.wml");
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
        assertTrue(all.toString(), all.toString().indexOf("Error code: 6001") >= 0);
    }
}
