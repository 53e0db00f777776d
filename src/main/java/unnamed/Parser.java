/*
 * Turns received markup bytes into laid-out elements a chunk at a time. feed walks the buffer from
 * pos and handles comments, CDATA, text runs and tags; it stops at the first construct not yet
 * wholly received, so the next call resumes there. Tags go through tag to open or close. These
 * keep the nesting state (open link, form, go task, select, option, textarea, collected text) in
 * fields and create elements through make, node, hold and place. Text builds up in a buffer that
 * flushText lays out at the pen, moving it with wrap and newline. start sets the pen, charset and
 * font only when pos is 0, so a fresh parse must begin there.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Parses page markup into the record of a cache entry: laid-out Elements into outBuffer, form
 * actions into inBuffer and meta headers into children. feed gets the whole data received so far
 * each time and goes on from pos (0 starts over); done is set once the page is read. baseUrl is
 * the page to fetch ahead, which XHTML names with link rel="next"; null when there is none.
 * <p>
 * Reads WML 1.1 and plain XHTML. Text is decoded with the entry's charset, else the one the XML
 * declaration or a Content-Type meta names, else UTF-8. Layout flows left to right within
 * GlobalGeom.contentWidth in the page's font; a text run that wraps keeps one part per line. Text
 * is laid out once its run ends (a tag that breaks the flow), so a run cut by a chunk waits.
 * <p>
 * Element types: 1 text, 49 text link, 36 image (or image link, or InputElement image), 30 text
 * field, file field and textarea, 15 checkbox/radio, 21 submit/reset button, 22/23 single/multiple
 * select, 8 a node that is not drawn (card 95, onevent 100, timer 103, postfield 99, hidden field,
 * setvar, title 95, named anchor). Attributes: 12 tag code (2 link with href 110, 93 runs the
 * FormAction whose id is 201, 48 input, 83 textarea), 83 checked, 110 href, 114 id, 123 maxlength,
 * 127 name, 148 image src as written, 155 text (alt of an image), 156 card title, 157 onevent
 * type, 160 value, 184/198/197 card ontimer/onenterforward/onenterbackward, 199 script id of a
 * form field, 200 script node of an element with onclick (a select's onchange goes to its
 * options' scriptNode).
 */
public final class Parser {
    /**
     * Set only by a link tag whose rel is exactly "next"; it keeps the href as written,
     * unresolved, and a later such link overwrites an earlier one.
     */
    public String baseUrl;
    /**
     * Set by the closing wml or html tag; after that feed ignores further data.
     */
    public boolean done;
    /**
     * Offset of the first byte not yet consumed. It always sits at the start of a construct, so
     * each new array passed to feed must keep the earlier bytes at the same offsets.
     */
    public int pos;
    private final CacheEntry entry;
    private final DataRecord record;
    private final boolean config;

    /**
     * Left and top inset of the pen in pixels; feed also adds it below the last row to get
     * record.height.
     */
    private static final int MARGIN = 2;
    /**
     * Pixels left free after each inline element that place puts down.
     */
    private static final int GAP = 2;
    /**
     * Names are padded by blanks so that indexOf(" " + name + " ") matches whole names only; "h"
     * cannot match "h1". A tag in this list ends the line both when it opens and when it closes.
     */
    private static final String BLOCKS =
            " body p div card do table tr ul ol li dl dt dd h1 h2 h3 h4 h5 h6 hr form fieldset center pre blockquote ";
    /**
     * Tags counted as empty even without a trailing slash; open receives empty true for them.
     */
    private static final String VOID = " br img input meta hr link postfield setvar timer prev noop ";
    /**
     * Parallel to ENTITY_CHARS: the k-th name stands for the k-th character, so "lt" at index 1
     * gives '<'. nbsp gives U+00A0, which text keeps as a non-blank because it is above ' '.
     */
    private static final String[] ENTITIES = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
    private static final String ENTITY_CHARS = "&<>\"'\u00a0";

    /**
     * Used by decode. It can change mid-page when the XML declaration or a meta names a charset,
     * which affects only the text decoded after that point.
     */
    private String charset;
    private Font font;
    /**
     * Font height plus the theme's spacing; the height of every text part and the base of field
     * heights (lineHeight + 4).
     */
    private int lineHeight;
    /**
     * The right limit for content on a line: GlobalGeom.contentWidth less 6.
     */
    private int right;
    /** The pen: x on the current line, the line's top and the height of what is on it so far. */
    private int x;
    private int y;
    private int rowHeight;
    /** True when the text so far ends in a blank, or at a line start. */
    private boolean space;
    private final StringBuffer text = new StringBuffer();
    /** Attributes of the open link, or null. */
    private Hashtable link;
    /**
     * The open form; fields made while it is set join its fields and get it as their form. Cleared
     * by the closing form tag.
     */
    private FormAction form;
    /** The open go or refresh, which postfields and setvars join. */
    private FormAction task;
    /** The action id an open anchor, do or onevent reserved for its task; 0 when none. */
    private int owner;
    private SelectElement select;
    /**
     * The nodes value of a select that has onchange, else 0; each of its options copies it into
     * scriptNode.
     */
    private int selectScript;
    private SelectOption option;
    private InputElement textarea;
    /** Text of the open title, option or textarea. */
    private StringBuffer collect;
    /**
     * Name of a script or style whose content is being skipped; null when nothing is skipped.
     */
    private String skip;
    /**
     * Count of tags opened since start. open bumps it first, so its value while a tag is handled
     * is that tag's number, stored in attributes 199 and 200.
     */
    private int nodes;
    /**
     * The last action id handed out; ids start at 1 after start resets it to 0.
     */
    private int actions;

    public Parser(CacheEntry entry, DataRecord record, boolean config) {
        this.entry = entry;
        this.record = record;
        this.config = config;
    }

    /**
     * Each branch either consumes a whole construct and moves pos past it, or breaks and leaves
     * pos at the construct's start, so a tag cut by a chunk is read whole on the next call. Text
     * is taken only once a '<' follows it, so text at the end of a chunk waits as well.
     */
    public final void feed(byte[] data) {
        if (data == null || done) {
            return;
        }
        // pos 0 means starting over: start replaces the record's buffers and resets all parse
        // state.
        if (pos == 0) {
            start();
        }
        int n = data.length;
        while (!done && pos < n) {
            if (skip != null) {
                // find ignores case, so "</SCRIPT>" also ends the skip. pos is left on the '<', so
                // the next pass parses the closing tag normally.
                int end = find(data, pos, "</" + skip);
                if (end < 0) {
                    break;
                }
                pos = end;
                skip = null;
            } else if (data[pos] != '<') {
                int lt = find(data, pos, "<");
                if (lt < 0) {
                    break;
                }
                // Charset decoding comes first and entity decoding second, so an entity's
                // multi-byte result is never split.
                text(entities(decode(data, pos, lt - pos)));
                pos = lt;
            } else if (starts(data, pos, "<!--")) {
                int end = find(data, pos, "-->");
                if (end < 0) {
                    break;
                }
                pos = end + 3;
            } else if (starts(data, pos, "<![CDATA[")) {
                int end = find(data, pos, "]]>");
                if (end < 0) {
                    break;
                }
                // CDATA content is not entity-decoded, but it still goes through text, where
                // blanks collapse.
                text(decode(data, pos + 9, end - pos - 9));
                pos = end + 3;
            } else {
                int gt = tagEnd(data, pos);
                if (gt < 0) {
                    break;
                }
                // Processing instructions and declarations are dropped. Only the XML declaration
                // is read, and only for its encoding, and only when the entry has no charset of
                // its own.
                if (data[pos + 1] == '?' || data[pos + 1] == '!') {
                    if (starts(data, pos, "<?xml") && entry.charset == null) {
                        // The range runs up to the '>', so it includes the closing '?'; attributes
                        // skips '?' characters, so no attribute is made from it.
                        String cs = (String) attributes(data, pos + 5, gt).get("encoding");
                        if (cs != null) {
                            charset = cs;
                        }
                    }
                } else {
                    tag(data, pos + 1, gt);
                }
                pos = gt + 1;
            }
        }
        // Counts the row in progress, so record.height covers what is laid out so far after every
        // chunk.
        record.height = y + rowHeight + MARGIN;
    }

    /**
     * The font size is the entry's own when it is 0 to 2; otherwise it is the first-page size when
     * sessionKey is "1", else the default.
     */
    private void start() {
        record.outBuffer = new ElementList();
        record.inBuffer = new ElementList();
        record.children.removeAllElements();
        charset = entry.charset != null ? entry.charset : "UTF-8";
        int size = entry.fontSize >= 0 && entry.fontSize <= 2 ? entry.fontSize
                : "1".equals(entry.sessionKey) ? AppState.firstPageFontSize : AppState.defaultFontSize;
        font = AppState.getFont(size);
        lineHeight = font.getHeight() + Platform.theme().lineSpacing();
        right = GlobalGeom.contentWidth - 6;
        x = MARGIN;
        y = MARGIN;
        rowHeight = 0;
        space = true;
        text.setLength(0);
        link = null;
        form = task = null;
        select = null;
        option = null;
        textarea = null;
        collect = null;
        skip = null;
        owner = nodes = actions = 0;
    }

    /**
     * d[from, to) is the text between '<' and '>'. For "<br/>" the last byte is '/', so empty is
     * true and the name is "br"; for "</p>" end is true and the name is "p". Names are
     * lower-cased, so matching ignores case.
     */
    private void tag(byte[] d, int from, int to) {
        boolean end = d[from] == '/';
        if (end) {
            from++;
        }
        boolean empty = d[to - 1] == '/';
        int i = from;
        while (i < to && d[i] > ' ' && d[i] != '/') {
            i++;
        }
        String name = new String(d, from, i - from).toLowerCase();
        if (end) {
            close(name);
        } else {
            // When the tag ends in a slash, the attribute range stops before it, so the slash
            // never becomes an attribute.
            open(name, attributes(d, i, empty ? to - 1 : to), empty || VOID.indexOf(" " + name + " ") >= 0);
        }
    }

    private void open(String name, Hashtable a, boolean empty) {
        // Counted before any handling, so attributes 199 and 200 set below take this tag's number.
        nodes++;
        // A block tag breaks the line before its own handling, so the element it makes starts on a
        // fresh line.
        if (BLOCKS.indexOf(" " + name + " ") >= 0) {
            newline(false);
        }
        String onclick = (String) a.get("onclick");
        if (name.equals("wml")) {
            record.flags = 1;
        } else if (name.equals("br")) {
            newline(true);
        } else if (name.equals("script") || name.equals("style")) {
            if (!empty) {
                skip = name;
            }
        } else if (name.equals("title")) {
            collect = new StringBuffer();
        } else if (name.equals("textarea")) {
            flushText();
            textarea = new InputElement(record);
            make(textarea, 30, null);
            field(textarea, a, 12, 83);
            collect = new StringBuffer();
        } else if (name.equals("td") || name.equals("th")) {
            flushText();
            // Cells are not laid out as a grid: they flow inline, and a cell that is not first on
            // its line gets 4 extra pixels.
            if (x > MARGIN) {
                x += 4;
            }
            space = true;
        } else if (name.equals("meta")) {
            String equiv = (String) a.get("http-equiv");
            String content = (String) a.get("content");
            if (equiv != null && content != null) {
                HttpHeader header = new HttpHeader();
                header.name = equiv;
                header.value = content;
                record.children.addElement(header);
                // The search runs on lower-cased content but the substring is taken from the
                // original, so "text/html; charset=ISO-8859-1" yields "ISO-8859-1" unchanged.
                int cs = content.toLowerCase().indexOf("charset=");
                if (equiv.equalsIgnoreCase("Content-Type") && cs >= 0 && entry.charset == null) {
                    charset = content.substring(cs + 8).trim();
                }
            }
        } else if (name.equals("link") && "next".equals(a.get("rel"))) {
            baseUrl = (String) a.get("href");
        } else if (name.equals("card")) {
            Element card = node(95, a);
            put(card, 156, (String) a.get("title"));
            put(card, 184, (String) a.get("ontimer"));
            put(card, 198, (String) a.get("onenterforward"));
            put(card, 197, (String) a.get("onenterbackward"));
        } else if (name.equals("timer")) {
            put(node(103, a), 160, (String) a.get("value"));
        } else if (name.equals("onevent")) {
            // The onevent reserves the next action id. The go or refresh inside takes it, which
            // ties the node's attribute 201 to that FormAction.
            owner = ++actions;
            Element event = node(100, null);
            put(event, 157, (String) a.get("type"));
            put(event, 201, String.valueOf(owner));
        } else if (name.equals("do")) {
            owner = ++actions;
            String label = (String) a.get("label");
            if (label == null) {
                String type = (String) a.get("type");
                // Without a label, the do type supplies one: accept shows "OK", prev shows "Back",
                // any other type shows itself, and no type shows nothing.
                label = "accept".equals(type) ? "OK" : "prev".equals(type) ? "Back" : type == null ? "" : type;
            }
            // The label is laid out as a link that runs the reserved action. flushText must run
            // before the outer link comes back, or the label would take the outer link's
            // attributes.
            Hashtable outer = link;
            link = taskLink(a);
            text(label);
            flushText();
            link = outer;
        } else if (name.equals("a") || name.equals("anchor")) {
            flushText();
            String href = (String) a.get("href");
            if (name.equals("anchor")) {
                // An anchor reserves an action id, as do does. For anchor then go, the anchor gets
                // owner 1 with attribute 201 "1", and the go becomes action 1.
                owner = ++actions;
                link = taskLink(a);
            } else if (href != null) {
                link = new Hashtable();
                put(link, 12, "2");
                put(link, 110, href);
                ids(link, a);
            } else if (a.get("name") != null || a.get("id") != null) {
                // A named anchor without href becomes an undrawn node at the pen with no tag code,
                // marking a position by its id or name.
                node(0, a);
            }
            // Added to the link table; text and images made inside the link copy it through make.
            if (link != null && onclick != null) {
                put(link, 200, String.valueOf(nodes));
            }
        } else if (name.equals("go") || name.equals("prev") || name.equals("refresh")) {
            FormAction action = new FormAction();
            // Clearing owner lets a second go in the same anchor receive a fresh id instead of the
            // same one.
            action.id = owner != 0 ? owner : ++actions;
            owner = 0;
            action.type = name.equals("go") ? 1 : name.equals("prev") ? 2 : 3;
            action.value = (String) a.get("href");
            action.label = action.value;
            // 0 means post; any other method, or none, gives 1.
            action.method = "post".equalsIgnoreCase((String) a.get("method")) ? 0 : 1;
            action.addReferer = "true".equalsIgnoreCase((String) a.get("sendreferer"));
            action.enctype = (String) a.get("enctype");
            record.inBuffer.add(action);
            // A self-closed go has no content, so no task stays open; otherwise postfields and
            // setvars join it until its closing tag.
            task = empty ? null : action;
        } else if (name.equals("postfield")) {
            // A postfield goes into outBuffer as an undrawn node and is also listed in the open
            // task's fields.
            Element field = node(99, null);
            put(field, 127, (String) a.get("name"));
            put(field, 160, (String) a.get("value"));
            if (task != null) {
                task.fields.addElement(field);
            }
        } else if (name.equals("setvar")) {
            // A setvar becomes a hidden (inputType 2) undrawn input that carries its name and
            // value in both fields and attributes.
            InputElement var = new InputElement(record);
            make(var, 8, null);
            var.inputType = 2;
            var.name = (String) a.get("name");
            var.value = (String) a.get("value");
            put(var, 127, var.name);
            put(var, 160, var.value);
            hold(var);
            if (task != null) {
                task.fields.addElement(var);
            }
        } else if (name.equals("form")) {
            form = new FormAction();
            form.id = ++actions;
            form.value = (String) a.get("action");
            form.method = "post".equalsIgnoreCase((String) a.get("method")) ? 0 : 1;
            String enctype = (String) a.get("enctype");
            // The enctype is trimmed and lower-cased for forms but kept as written for go.
            form.enctype = enctype == null ? null : enctype.trim().toLowerCase();
            record.inBuffer.add(form);
        } else if (name.equals("input")) {
            input(a, onclick);
        } else if (name.equals("select")) {
            flushText();
            select = new SelectElement(record);
            // A multiple attribute with the value "false" still means a single select.
            select.multiple = a.get("multiple") != null && !"false".equalsIgnoreCase((String) a.get("multiple"));
            make(select, select.multiple ? 23 : 22, null);
            select.name = (String) a.get("name");
            ids(select.attrs, a);
            put(select, 160, (String) a.get("value"));
            put(select, 199, String.valueOf(nodes));
            selectScript = a.get("onchange") != null ? nodes : 0;
            // ivalue counts from 1, so it is turned into an index, and a missing or bad value
            // gives -1.
            select.initialIndex = parseInt((String) a.get("ivalue"), 0) - 1;
            if (form != null) {
                form.fields.addElement(select);
            }
        } else if (name.equals("option") && select != null) {
            // Closes any option left unclosed, since option end tags may be left out.
            endOption();
            option = new SelectOption();
            option.value = (String) a.get("value");
            option.href = (String) a.get("onpick");
            option.selected = a.get("selected") != null;
            option.scriptNode = selectScript;
            collect = new StringBuffer();
            if (empty) {
                endOption();
            }
        } else if (name.equals("optgroup") && select != null) {
            endOption();
            // An optgroup becomes a header item in the options list, labelled by label or else
            // title.
            TextItem group = new TextItem(select);
            group.text = (String) (a.get("label") != null ? a.get("label") : a.get("title"));
            select.options.addElement(group);
        } else if (name.equals("img")) {
            image(a, onclick);
        }
    }

    /**
     * Closing a block tag also ends the line, so what follows starts below the block.
     */
    private void close(String name) {
        if (BLOCKS.indexOf(" " + name + " ") >= 0) {
            newline(false);
        }
        if (name.equals("a") || name.equals("anchor")) {
            flushText();
            link = null;
            owner = 0;
        } else if (name.equals("do") || name.equals("onevent")) {
            owner = 0;
        } else if (name.equals("go") || name.equals("refresh")) {
            task = null;
        } else if (name.equals("form")) {
            form = null;
        } else if (name.equals("title") && collect != null) {
            // The title becomes an undrawn node with tag code 95 whose attribute 156 holds the
            // trimmed text.
            put(node(95, null), 156, collect.toString().trim());
            collect = null;
        } else if (name.equals("textarea") && textarea != null) {
            // The textarea is placed only at its close, full width, once its collected text is
            // known. That text was never laid out as page text, because text diverted it to
            // collect.
            textarea.value = collect.toString();
            put(textarea, 160, textarea.value);
            place(textarea, right - MARGIN, lineHeight + 4);
            textarea = null;
            collect = null;
        } else if (name.equals("option")) {
            endOption();
        } else if (name.equals("select") && select != null) {
            endSelect();
        } else if (name.equals("wml") || name.equals("html")) {
            flushText();
            done = true;
        }
    }

    /**
     * Tag code 93 with attribute 201 set to the reserved id, so the text or image made from it
     * runs that action.
     */
    private Hashtable taskLink(Hashtable a) {
        Hashtable attrs = new Hashtable();
        put(attrs, 12, "93");
        put(attrs, 201, String.valueOf(owner));
        ids(attrs, a);
        return attrs;
    }

    /**
     * Fills the attributes every form field carries, and joins it to the open form.
     */
    private void field(InputElement in, Hashtable a, int kind, int tag) {
        in.inputType = kind;
        in.name = (String) a.get("name");
        in.value = (String) a.get("value");
        String format = (String) a.get("format");
        in.format = format == null ? "" : format;
        ids(in.attrs, a);
        put(in, 12, String.valueOf(tag));
        put(in, 123, (String) a.get("maxlength"));
        put(in, 160, in.value);
        // The field's script id is the number of its tag.
        put(in, 199, String.valueOf(nodes));
        if (form != null) {
            in.form = form;
            form.fields.addElement(in);
        }
    }

    private void input(Hashtable a, String onclick) {
        String type = (String) a.get("type");
        type = type == null ? "text" : type.toLowerCase();
        int kind = type.equals("password") ? 1 : type.equals("hidden") ? 2 : type.equals("checkbox") ? 3
                : type.equals("radio") ? 4 : type.equals("image") ? 6 : type.equals("submit") || type.equals("button") ? 7
                : type.equals("reset") ? 8 : type.equals("file") ? 11 : 0;
        InputElement in = new InputElement(record);
        in.attrs = new Hashtable();
        // A button input must not join the form, so form is cleared while field runs and then
        // restored.
        FormAction outer = form;
        if (type.equals("button")) {
            form = null;
        }
        field(in, a, kind, 48);
        form = outer;
        if (onclick != null) {
            put(in, 200, String.valueOf(nodes));
        }
        flushText();
        switch (kind) {
            case 2:
                in.type = 8;
                hold(in);
                break;
            case 3:
            case 4:
                in.type = 15;
                in.checked = a.get("checked") != null;
                put(in, 83, (String) a.get("checked"));
                in.group = in.name;
                // Checkbox and radio take a square one font height across; group is the field
                // name, which ties radios of one name together.
                place(in, font.getHeight(), font.getHeight());
                break;
            case 6:
                in.type = 36;
                in.href = (String) a.get("src");
                put(in, 148, in.href);
                put(in, 155, (String) a.get("alt"));
                int[] size = imageSize(a, in.href, false);
                place(in, size[0], size[1]);
                break;
            case 7:
            case 8:
                in.type = 21;
                if (in.value == null) {
                    in.value = kind == 7 ? "Submit" : "Reset";
                }
                in.text = in.value;
                // Button width is the label width plus 8 pixels; a missing value becomes "Submit"
                // or "Reset".
                place(in, font.stringWidth(in.value) + 8, lineHeight + 4);
                break;
            default:
                in.type = 30;
                int chars = parseInt((String) a.get("size"), 0);
                // With size, the width is that many '0' widths plus 6; without it, two thirds of
                // the line: right - MARGIN of 150 gives 100.
                place(in, chars > 0 ? chars * font.charWidth('0') + 6 : (right - MARGIN) * 2 / 3, lineHeight + 4);
        }
    }

    private void endOption() {
        if (option == null) {
            return;
        }
        // Option text has its blanks collapsed and trimmed, and it is also the value when no value
        // attribute is given.
        option.text = collapse(collect.toString());
        if (option.value == null) {
            option.value = option.text;
        }
        select.options.addElement(option);
        option = null;
        collect = null;
    }

    /**
     * Picks the selected options, sets the select's index and sizes it from its widest option.
     */
    private void endSelect() {
        endOption();
        SelectElement s = select;
        select = null;
        Vector options = s.options;
        String value = s.getAttribute((short) 160);
        int first = -1;
        int chosen = -1;
        int width = 0;
        for (int i = 0; i < options.size(); i++) {
            Object o = options.elementAt(i);
            if (o instanceof TextItem) {
                continue;
            }
            SelectOption op = (SelectOption) o;
            width = Math.max(width, font.stringWidth(op.text));
            // The value attribute may list several values separated by ';'. For "a;c" the test
            // searches ";a;c;" for ";a;", so options a and c match but "ac" does not. initialIndex
            // counts group headers too, since i indexes the whole options list.
            if (value != null && (";" + value + ";").indexOf(";" + op.value + ";") >= 0 || i == s.initialIndex) {
                op.selected = true;
            }
            op.initial = op.selected;
            if (first < 0) {
                first = i;
            }
            if (chosen < 0 && op.selected) {
                chosen = i;
            }
        }
        // The first selected option, else the first real option; with no options this is -1.
        s.selectedIndex = (byte) (chosen >= 0 ? chosen : first);
        s.initialIndex = s.selectedIndex;
        // The widest option plus room for the arrow box (lineHeight) and 10 pixels, capped at the
        // line width.
        place(s, Math.min(width + lineHeight + 10, right - MARGIN), lineHeight + 4);
    }

    private void image(Hashtable a, String onclick) {
        String src = (String) a.get("src");
        // Without src the image comes from localsrc and is loaded from the jar; a local entry's
        // absolute src is loaded the same way.
        boolean local = src == null || entry.local && src.startsWith("/");
        if (src == null) {
            src = (String) a.get("localsrc");
        }
        // The image copies the open link's attributes, so an image inside a link becomes an image
        // link.
        Element img = make(new Element(record), 36, link);
        put(img, 148, src);
        put(img, 155, (String) a.get("alt"));
        ids(img.attrs, a);
        if (onclick != null) {
            put(img, 200, String.valueOf(nodes));
        }
        int[] size = imageSize(a, src, local);
        place(img, size[0], size[1]);
    }

    /**
     * The width and height attributes, else the size of the image as the jar or the image store
     * has it, else the width of the alt text, else 16 by 16.
     */
    private int[] imageSize(Hashtable a, String src, boolean local) {
        int w = parseInt((String) a.get("width"), 0);
        int h = parseInt((String) a.get("height"), 0);
        // Both sizes must be given; otherwise the image itself is measured, and any failure to
        // load it falls through to the alt text or 16 by 16.
        if (w <= 0 || h <= 0) {
            Image image = null;
            try {
                image = local ? Image.createImage(src) : AppState.getInstance().stores.fileStore
                        .getImage(WebResources.resolveUrl(src, entry.baseUrl != null ? entry.baseUrl : entry.pageUrl));
            } catch (Exception e) {
            }
            String alt = (String) a.get("alt");
            if (image != null) {
                w = image.getWidth();
                h = image.getHeight();
            } else if (alt != null && alt.length() > 0) {
                w = font.stringWidth(alt) + 4;
                h = lineHeight;
            } else {
                w = h = 16;
            }
        }
        return new int[] {w, h};
    }

    /**
     * A node that is not drawn, at the pen; tag 0 sets no tag code.
     */
    private Element node(int tag, Hashtable a) {
        // Type 8 marks elements the renderer does not draw; hold puts the node at the pen without
        // moving the pen.
        Element e = make(new Element(record), 8, null);
        if (tag != 0) {
            put(e, 12, String.valueOf(tag));
        }
        if (a != null) {
            ids(e.attrs, a);
        }
        hold(e);
        return e;
    }

    private void hold(Element e) {
        // Pending text is laid out first, so it comes before the node in outBuffer and the node
        // takes the pen position after it.
        flushText();
        e.x = x;
        e.y = y;
        record.outBuffer.add(e);
    }

    /**
     * Copies base's entries, so attributes added later to one element do not reach the link table
     * or other elements made from it.
     */
    private static Element make(Element e, int type, Hashtable base) {
        e.type = type;
        e.attrs = new Hashtable();
        if (base != null) {
            Enumeration keys = base.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                e.attrs.put(key, base.get(key));
            }
        }
        return e;
    }

    private static void ids(Hashtable attrs, Hashtable a) {
        put(attrs, 114, (String) a.get("id"));
        put(attrs, 127, (String) a.get("name"));
    }

    private static void put(Element e, int id, String value) {
        put(e.attrs, id, value);
    }

    /**
     * Null values are skipped, and keys are Shorts to match what getAttribute reads.
     */
    private static void put(Hashtable attrs, int id, String value) {
        if (value != null) {
            attrs.put(new Short((short) id), value);
        }
    }

    /**
     * Puts an inline element at the pen, on a new line when it does not fit.
     */
    private void place(Element e, int w, int h) {
        flushText();
        // Wraps only when something is already on the line, so an element wider than the line sits
        // at the line start and runs past right.
        if (x > MARGIN && x + w > right) {
            wrap();
        }
        e.x = x;
        e.y = y;
        e.width = w;
        e.height = h;
        x += w + GAP;
        rowHeight = Math.max(rowHeight, h);
        space = false;
        record.outBuffer.add(e);
    }

    private void wrap() {
        // An empty row advances by lineHeight, so two br tags in a row leave a blank line.
        y += rowHeight > 0 ? rowHeight : lineHeight;
        x = MARGIN;
        rowHeight = 0;
    }

    /**
     * Ends the line; an empty line only when always is set (br).
     */
    private void newline(boolean always) {
        int n = text.length();
        // A trailing blank is dropped so it adds no width before the break.
        if (n > 0 && text.charAt(n - 1) == ' ') {
            text.setLength(n - 1);
        }
        flushText();
        if (always || x > MARGIN) {
            wrap();
        }
        space = true;
    }

    private void text(String s) {
        // Title, option and textarea text goes raw into collect. Text inside a select but outside
        // an option is dropped. Blanks collapse across calls through the space flag.
        if (collect != null) {
            collect.append(s);
            return;
        }
        if (select != null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > ' ') {
                text.append(c);
                space = false;
            } else if (!space) {
                text.append(' ');
                space = true;
            }
        }
    }

    private static String collapse(String s) {
        StringBuffer b = new StringBuffer();
        boolean blank = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > ' ') {
                b.append(c);
                blank = false;
            } else if (!blank) {
                b.append(' ');
                blank = true;
            }
        }
        return b.toString().trim();
    }

    /**
     * Lays the pending text out from the pen as one element (49 inside a link, else 1), split into
     * one part per line when it wraps. Lines break at blanks; a word wider than a line is cut.
     */
    private void flushText() {
        // For example, with 5-pixel characters, x 2 and right 50, "ab cdefghijk" gives part "ab"
        // at x 2. The whole run is 60 pixels, so it wraps, and "cdefghijk" (45 pixels) fits on the
        // next line as a second part.
        String s = text.toString();
        text.setLength(0);
        // A blank is never kept at the start of a line.
        if (x == MARGIN && s.startsWith(" ")) {
            s = s.substring(1);
        }
        if (s.trim().length() == 0) {
            // A run of only blanks draws nothing; it advances the pen by one space width if that
            // fits.
            if (s.length() > 0 && x + font.charWidth(' ') <= right) {
                x += font.charWidth(' ');
            }
            return;
        }
        Element e = make(new Element(record), link == null ? 1 : 49, link);
        Vector parts = new Vector();
        int n = s.length();
        int i = 0;
        int from = 0;
        while (i < n) {
            int j = i + 1;
            while (j < n && s.charAt(j) != ' ') {
                j++;
            }
            // The width is measured from the start of the current line's part up to the end of the
            // next word.
            if (x + font.substringWidth(s, from, j - from) <= right) {
                i = j;
            } else if (i > from) {
                part(parts, s.substring(from, i));
                wrap();
                from = i = s.charAt(i) == ' ' ? i + 1 : i;
            } else if (x > MARGIN) {
                wrap();
                from = i = s.charAt(i) == ' ' ? i + 1 : i;
            } else {
                // A word wider than the whole line is cut character by character. k starts at from
                // + 1, so each line takes at least one character and the loop always advances.
                int k = from + 1;
                while (k < j && x + font.substringWidth(s, from, k + 1 - from) <= right) {
                    k++;
                }
                part(parts, s.substring(from, k));
                wrap();
                from = i = k;
            }
        }
        if (from < n) {
            // Only the last part advances the pen; earlier lines were left through wrap.
            x += part(parts, s.substring(from)).width;
        }
        Element first = (Element) parts.elementAt(0);
        Element last = (Element) parts.lastElement();
        if (parts.size() == 1) {
            put(e, 155, first.getAttribute((short) 155));
        } else {
            e.parts = new Element[parts.size()];
            parts.copyInto(e.parts);
        }
        // A wrapped element spans the full line width from MARGIN, covering all of its parts.
        e.x = parts.size() == 1 ? first.x : MARGIN;
        e.y = first.y;
        e.width = parts.size() == 1 ? first.width : right - MARGIN;
        e.height = last.y + last.height - first.y;
        record.outBuffer.add(e);
    }

    private Element part(Vector parts, String s) {
        // Parts carry no attributes but their text, and the link's attributes stay on the parent
        // element.
        Element p = make(new Element(record), link == null ? 1 : 49, null);
        put(p, 155, s);
        p.x = x;
        p.y = y;
        p.width = font.stringWidth(s);
        p.height = lineHeight;
        rowHeight = Math.max(rowHeight, lineHeight);
        parts.addElement(p);
        return p;
    }

    /**
     * An unsupported charset switches the rest of the page to UTF-8; if even that fails, the
     * platform default is used.
     */
    private String decode(byte[] d, int off, int len) {
        try {
            return new String(d, off, len, charset);
        } catch (Exception e) {
            charset = "UTF-8";
            try {
                return new String(d, off, len, charset);
            } catch (Exception e2) {
                return new String(d, off, len);
            }
        }
    }

    /**
     * The attributes of a tag from d[from, to): lower-case name to value, with entities decoded.
     * A name without a value maps to itself.
     */
    private Hashtable attributes(byte[] d, int from, int to) {
        // For example, a href="x" selected gives href x and selected selected. The i++ after a
        // value steps past the closing quote, or past the blank after an unquoted value.
        Hashtable a = new Hashtable();
        int i = from;
        while (i < to) {
            while (i < to && (d[i] <= ' ' || d[i] == '/' || d[i] == '?')) {
                i++;
            }
            int start = i;
            while (i < to && d[i] > ' ' && d[i] != '=') {
                i++;
            }
            if (i == start) {
                break;
            }
            String key = new String(d, start, i - start).toLowerCase();
            while (i < to && d[i] <= ' ') {
                i++;
            }
            String value = key;
            if (i < to && d[i] == '=') {
                i++;
                while (i < to && d[i] <= ' ') {
                    i++;
                }
                byte quote = i < to && (d[i] == '"' || d[i] == '\'') ? d[i++] : 0;
                start = i;
                while (i < to && (quote != 0 ? d[i] != quote : d[i] > ' ')) {
                    i++;
                }
                value = entities(decode(d, start, i - start));
                i++;
            }
            a.put(key, value);
        }
        return a;
    }

    /**
     * Names of up to 7 characters are read, as decimal or hex codes or one of the names listed. An
     * unknown or malformed entity stays as written. After a match, scanning resumes after the ';',
     * so "&amp;lt;" gives "&lt;" and is not decoded twice.
     */
    private static String entities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            int code = -1;
            if (semi > i + 1 && semi - i <= 8) {
                String name = s.substring(i + 1, semi);
                if (name.charAt(0) == '#') {
                    boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                    try {
                        code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                    } catch (NumberFormatException e) {
                    }
                } else {
                    for (int k = 0; k < ENTITIES.length; k++) {
                        if (ENTITIES[k].equals(name)) {
                            code = ENTITY_CHARS.charAt(k);
                        }
                    }
                }
            }
            if (code < 0) {
                b.append(c);
            } else {
                b.append((char) code);
                i = semi;
            }
        }
        return b.toString();
    }

    /**
     * A null or malformed string gives otherwise, since the exception from trim or parseInt is
     * caught.
     */
    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /**
     * Folds only ASCII A-Z. Bytes are signed, so non-ASCII bytes never fold and never match.
     */
    private static boolean starts(byte[] d, int at, String s) {
        if (at + s.length() > d.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            int c = d[at + i];
            if (c >= 'A' && c <= 'Z') {
                c += 32;
            }
            int w = s.charAt(i);
            if (w >= 'A' && w <= 'Z') {
                w += 32;
            }
            if (c != w) {
                return false;
            }
        }
        return true;
    }

    /**
     * The index of s (ASCII, any case) in d from at on, or -1.
     */
    private static int find(byte[] d, int at, String s) {
        for (int i = at; i + s.length() <= d.length; i++) {
            if (starts(d, i, s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the '>' that ends the tag at d[at], skipping quoted values; -1 when not yet
     * received.
     */
    private static int tagEnd(byte[] d, int at) {
        // Scanning starts after the '<', and quoted text is skipped, so a '>' inside an attribute
        // value does not end the tag.
        byte quote = 0;
        for (int i = at + 1; i < d.length; i++) {
            byte c = d[i];
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }
}
