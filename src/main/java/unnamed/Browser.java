/*
 * Runs one browsing session. It keeps the page on screen (currentPage), the page being loaded
 * (pendingPage) and a history vector of HistoryEntry objects indexed by historyIndex. A navigation
 * builds an HttpRequest, pushes an entry through prepareRequest, and beginEntry makes a blank
 * pendingPage. The loader's callbacks (onFetched, notifyObject, notifyList, notifyString) fill
 * that page in, and paint's commitPage, or finishEntry for history reloads, swaps it onto the
 * screen. Key, pointer, cursor and select-popup methods act on currentPage and expect it to hold a
 * parsed page. serialize and restoreState write and read the shown page's address, scroll, focus
 * and form values in one matching byte layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Browser represents a page and it's history or session.  It is responsible
 * for all navigation functionality.
 */
public final class Browser implements AppListener, Callback {

    /**
     * Image keys (attribute 148) of the shown page's selectable items, gathered by serialize when
     * images are kept; contains() stops a key from being added twice.
     */
    Vector collectedKeys;
    /**
     * The page painted and acted on by every input method. showPending replaces it, and onTimer
     * may swap in pendingPage when this page has no document.
     */
    public FormPage currentPage;
    /**
     * The page being built for the entry in progress. beginEntry replaces it, and
     * commitNavigation, notifyString(5006) and onResponse set it to null. When it is the same
     * object as currentPage, nothing is waiting to be shown.
     */
    private FormPage pendingPage;
    /**
     * Decimal text of a value from nextId (0 to 255). It keys every loader call and the listener
     * registration. The value "1" makes showPending restart the hot-item block and schedule the
     * timer.
     */
    private String sessionKey;
    /**
     * Shared by all Browser instances, so each new session takes the next key.
     */
    private static int sequence = 0;
    /**
     * 101 in normal browsing, 102 while a select popup is open (openSelect), 103 while a numeric
     * field is edited inline (handleInput). The pointer methods route events by this value.
     */
    public int state;
    /**
     * While true, startLoad only asks the view to confirm the URL and loads nothing.
     * repaintPending sets it; buildRequest clears it for action 2.
     */
    private boolean suppressAlerts;
    /**
     * Set only around the activate call from a pointer tap. handleInput then skips inline numeric
     * editing and opens the view's text editor.
     */
    private boolean suppressNext;
    public boolean loaded;

    private View view;

    /**
     * The strip where the scroll bar is drawn. paint sets it only while repaintPending is true,
     * and handlePointer treats presses inside it as scroll-bar presses.
     */
    private Rect scrollThumb;
    /**
     * HistoryEntry objects in visit order. pushEntry drops the entries after historyIndex before
     * it appends a new one.
     */
    public Vector history;
    /**
     * Created on the first scheduleTimer call and shared by all sessions.
     */
    private static Scheduler scheduler;
    /**
     * Position of the current entry in history; -1 when history is empty or has been cleared.
     */
    private int historyIndex;
    /**
     * Entry of the page being loaded, or of the page shown when nothing is loading. lockObject
     * also uses it as the monitor for navigation.
     */
    private HistoryEntry currentEntry;
    /**
     * True while the current entry itself is reloaded (reload, restoreDoc). commitPage then does
     * not copy state into the previous entry, and commitNavigation keeps the entry.
     */
    private boolean navigating;
    /**
     * Pixels at the bottom of the screen that the page may not use; subtracted from height in
     * updateLayout and beginEntry.
     */
    private int bottomInset;
    /**
     * Guards cacheId and cacheStream between notifyObject's chunk writes and finishUpload.
     */
    private Object lock;
    /**
     * The download started by loadUrlCached. Its key lets notifyObject and notifyString match
     * later events to it; finishUpload aborts it and sets it to null.
     */
    private HttpRequest pendingRequest;
    /**
     * Handle of the open download file, or -1 when none is open.
     */
    private int cacheId;
    private DataOutputStream cacheStream;
    private String cacheKey;
    /**
     * The skin request built for action 5. flushPending resends it, notifyObject(105) installs the
     * skin when its last chunk arrives, and commitNavigation reports its base URL.
     */
    private HttpRequest lastRequest;
    /**
     * Maps loader ids to the history entries reloaded through enqueueLoad; null when no such load
     * is waiting.
     */
    private Hashtable pendingDocs;
    /**
     * -1, or the time of the first paint after a scroll, used to hide the scroll bar 500 ms later.
     */
    private long lastPaintTime;
    /**
     * Digit limit for inline numeric editing, set by handleInput and checked by onKey.
     */
    private int maxInputLength;
    /**
     * True while a history entry is re-parsed or reloaded (openEntry). commitPage waits,
     * finishEntry shows the page, and the scroll and anchor methods do nothing.
     */
    private boolean stopped;
    private boolean pressed;
    private boolean dragged;
    private boolean touching;
    /**
     * Set when a scroll happens. The scroll bar is drawn only while it is true, and paint clears
     * it once paints have gone on for over 500 ms.
     */
    private boolean repaintPending;
    private int width;
    private int height;
    /**
     * How the navigation in progress moved historyIndex: 0 for a new load, 1 after goBack's
     * decrement, 2 after goForward's increment. commitNavigation and notifyString(5006) use it to
     * undo the move.
     */
    private byte navMode;
    /**
     * Y of the last press or drag step; -1 when no pointer is down.
     */
    private int lastTouchY;
    /**
     * Static, so every session's page swap (showPending) and hot-item update (onTimer) are
     * serialized against each other.
     */
    private static Object monitor;
    /**
     * Set when a press lands on the text cursor or on a selection handle; later drags then move
     * the cursor instead of scrolling.
     */
    private boolean linkPressed;

    private RequestDispatcher loader;

    static {
        // Created once, before any instance, so showPending and onTimer always have a monitor to
        // lock.
        monitor = new Object();
    }

    /**
     * Both pages start empty under the same session key, so the first loaded page has a
     * pendingPage to fill before anything is on screen.
     */
    Browser(View view) {
        sessionKey = nextId() + "";
        currentPage = new FormPage(sessionKey);
        pendingPage = new FormPage(sessionKey);
        collectedKeys = new Vector();
        state = 101;
        loaded = false;
        scrollThumb = new Rect();
        history = new Vector(5, 2);
        historyIndex = -1;
        lock = new Object();
        pendingRequest = null;
        cacheId = -1;
        lastRequest = null;
        lastPaintTime = -1;
        loader = RequestDispatcher.getInstance();
        pressed = dragged = touching = false;
        lastTouchY = -1;
        this.view = view;
        // Registered under sessionKey so the app can route loader callbacks to this session;
        // destroy unregisters it.
        AppState.getInstance().listeners.register(sessionKey, this);
        loaded = false;
    }

    /**
     * Counts modulo 256, so keys repeat: after the counter reaches 255 the next call gives 0, then
     * 1. Synchronized because sessions can be created from different threads.
     */
    private static synchronized int nextId() {
        sequence = (sequence + 1) % 256;
        return sequence;
    }

    /**
     * Moves pendingPage onto the screen once it has a parsed document. Called from paint,
     * restoreState and serialize, so a page appears on the first paint after its data arrives.
     */
    private void commitPage() {
        // A history load (stopped) is shown by finishEntry once it is complete.
        if ((currentPage == pendingPage) || (pendingPage == null) ||
                (pendingPage.page == null) || stopped) {
            return;
        }

        // Save the state of the page being left.
        HistoryEntry entry = null;
        // The new entry was already pushed when loading began, so the page being left sits at
        // historyIndex - 1. Its scroll and focus are stored there so Back can restore them. A
        // reload (navigating) shows the same entry, so nothing is saved.
        if (!navigating && (entry = previousEntry()) != null && currentPage != null) {
            entry.readFrom(currentPage);
        }
        // The swap runs before onPageCommitted so the view sees the new page when it reacts.
        showPending();
        view.onPageCommitted();
    }

    /**
     * Makes pendingPage the shown page and fits it to the viewport. The monitor keeps this swap
     * from overlapping onTimer, which also reads and swaps currentPage.
     */
    private void showPending() {
        synchronized (monitor) {
            // For session "1" a newly shown page starts with no hot items laid in, and the timer
            // lays them in again.
            if (sessionKey.equalsIgnoreCase("1") && currentPage != pendingPage) {
                RequestDispatcher.layoutOffset = 0;
                AppState.hotItemCount = 0;
                scheduleTimer(30);
            }
            currentPage = pendingPage;
            updateLayout();
        }
    }

    public final void paint(Graphics g) {
        try {
            g.setColor(Platform.theme().backgroundColor());
            g.fillRect(0, 0, width, height);

            // The commit runs after the background fill and before rendering, so a page that just
            // finished loading is painted in the same pass.
            commitPage();
            Platform.renderer().paint(g, currentPage);

            // The scroll bar and overlay are drawn only while repaintPending is set, so they show
            // just during and shortly after a scroll.
            if (!repaintPending) {
                return;
            }
            // vertical scroll bar
            if (currentPage != null) {
                // The bar is a 4-pixel strip at the right edge, as tall as the page's view height.
                scrollThumb.setBounds(width - 4, 0, 4, currentPage.viewHeight);
                Widgets.drawScrollBar(-currentPage.scrollY, currentPage.contentHeight,
                    scrollThumb.x + scrollThumb.width,
                    scrollThumb.y, scrollThumb.height, g);
            } else {
                scrollThumb.setBounds(0, 0, 0, 0);
            }

            view.paintOverlay();

            // The first paint records a time; a later paint more than 500 ms after it hides the
            // bar. For example, with paints at 0, 300 and 600 ms, the one at 0 records, the one at
            // 300 keeps the bar, and the one at 600 clears repaintPending and resets the time to
            // -1.
            long now = System.currentTimeMillis();
            if (lastPaintTime != -1) {
                if (now - lastPaintTime > 500) {
                    lastPaintTime = -1;
                    repaintPending = false;
                }
            } else {
                lastPaintTime = now;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the shown page dirty and asks for a repaint. When no page is shown yet, the repaint
     * alone lets paint's commitPage bring in the pending one.
     */
    public final void invalidatePage() {
        if ((currentPage != null) && (currentPage.page != null)) {
            currentPage.dirty = true;
            repaint();
        } else if ((pendingPage != null) && (pendingPage.page != null)) {
            // nothing shown yet: the paint commits the first page
            repaint();
        }
    }

    /**
     * Rebuilds a page from stream (the page bytes) and state (bytes written by serialize): URL,
     * scroll x and y, focus index, content height, form records and font size, in that order. A
     * read failure leaves the remaining values at their defaults, and the page is still loaded.
     */
    public final void restoreState(byte[] stream, byte[] state) {
        String url = "";
        int x = 0;
        int ypos = 0;
        int docIndex = 0;
        int contentHeight = 0;
        byte mode = AppState.defaultFontSize;
        Hashtable cellValues = new Hashtable();
        ByteArrayInputStream bin = new ByteArrayInputStream(state);
        DataInputStream din = new DataInputStream(bin);
        try {
            url = din.readUTF();
            x = din.readInt();
            ypos = din.readInt();
            docIndex = din.readInt();
            contentHeight = din.readInt();
            int size = din.readInt();
            // Each record is a tag byte, an element index and a value: tag 3 a boolean, 2 a
            // string, 0 an int, as serialize writes them. Values are keyed by element index in
            // cellValues.
            for (int i = 0; i < size; i++) {
                byte readByte = din.readByte();
                if (readByte == 3) {
                    Integer key = new Integer(din.readInt());
                    Boolean value = new Boolean(din.readBoolean());
                    cellValues.put(key, value);
                } else if (readByte == 2) {
                    Integer key = new Integer(din.readInt());
                    String value = din.readUTF();
                    cellValues.put(key, value);
                } else if (readByte == 0) {
                    Integer key = new Integer(din.readInt());
                    Integer value = new Integer(din.readInt());
                    cellValues.put(key, value);
                }
            }
            mode = din.readByte();
        } catch (Exception e) {
        } finally {
            try {
                din.close();
            } catch (Exception e) {
            }
            try {
                bin.close();
            } catch (Exception e1) {
            }
        }

        // An entry is pushed before parsing so the page loads into a pendingPage that beginEntry
        // ties to this entry.
        HttpRequest req = new HttpRequest(url);
        HistoryEntry restored = new HistoryEntry(req.url, req.body, req.getHeader("Referer"), req.method);
        pushEntry(restored);
        currentEntry = restored;
        // cellValues is attached only long enough for writeTo to put the saved form values into
        // the parsed page, then cleared so later navigations do not reapply them.
        currentEntry.cellValues = cellValues;
        loader.loadAndParse(sessionKey, url, stream, mode, this);
        // page is non-null only when loadAndParse filled pendingPage during the call.
        if (pendingPage.page != null) {
            currentEntry.writeTo(pendingPage);
        }

        currentEntry.cellValues = null;
        pendingPage.url = url;
        pendingPage.scrollX = x;
        pendingPage.scrollY = ypos;
        pendingPage.fontSize = mode;
        // A saved focus index beyond the page's items throws here; the focus then stays as it is,
        // but focusIndex still takes the saved value.
        try {
            pendingPage.focus
            = (Element) pendingPage.items.elementAt(docIndex);
        } catch (Exception e) {
        }
        pendingPage.focusIndex = docIndex;
        pendingPage.contentHeight = contentHeight;
        // Shows the restored page at once unless a history load has set stopped.
        commitPage();
    }

    /**
     * A plain navigation with no Referer header and timeout code 50.
     */
    public final void loadUrl(String url) {
        navigateTo(url, false);
    }

    /**
     * Timeout code 56 marks a download: startLoad keeps the request in pendingRequest, and
     * notifyObject(102) writes its chunks to the file named by cacheKey.
     */
    public final void loadUrlCached(String url, String cacheKey) {
        this.cacheKey = cacheKey;
        startLoad(url, true, 56);
    }

    /**
     * Does nothing when no page is shown.
     */
    public final void reload() {
        if (currentPage == null) {
            return;
        }

        synchronized (lockObject()) {
            if (currentEntry != null) {
                navigating = true;
                // baseUrl is the address the last load ended at (applyFetched sets it from the
                // final URL), so a reload fetches the page actually shown rather than the one
                // first asked for.
                if (currentEntry.baseUrl != null && currentEntry.baseUrl.length() > 0) {
                    currentEntry.url = currentEntry.baseUrl;
                }

                // navigating is set first so commitPage does not save the page into the previous
                // entry and commitNavigation keeps this entry.
                beginEntry(currentEntry);
                navMode = 0;
                HttpRequest request
                = buildRequest(currentEntry.url, 50);
                loader.send(sessionKey, request);

            } else {
                navigateTo(currentPage.url, false);
            }
        }
    }

    /**
     * Applies the result of a focus or scroll step. y is the scroll distance, or -1 when nothing
     * could move, in which case only the move steps (move true) tell the view scrolling ended. A
     * real scroll, or a step that kept the same focus, repaints the whole screen. Otherwise only
     * the old and new focus areas are redrawn.
     */
    private void handleResult(int y, boolean move, Element focus) {
        if (y == -1) {
            if (move) {
                view.onScrollEnd();
            }
            return;
        }

        Platform.theme().setHighlight(true);
        // focus is the element focused before the step; comparing it with the new focus tells
        // whether the focus moved.
        if ((y != 0) || (focus == currentPage.focus)) {
            Platform.renderer().scroll(y);
            repaintPending = true;
            view.repaintArea(0, 0, width, height);
        } else {
            // repaint the old focus, if the page had one, and the new one
            if (focus != null) {
                repaintElement(focus);
            }
            repaintElement(currentPage.focus);
        }
    }

    /**
     * Element coordinates are page coordinates, so scrollY is added to get screen y. An element
     * split into parts, for example a wrapped link, is redrawn part by part.
     */
    private void repaintElement(Element el) {
        if (el.parts == null || el.parts.length == 0) {
            view.repaintArea(el.x,
                el.y + currentPage.scrollY, el.width, el.height);
        } else {
            for (int i = 0, size = el.parts.length; i < size; i++) {
                Element e = el.parts[i];
                view.repaintArea(e.x,
                    e.y + currentPage.scrollY, e.width, e.height);
            }
        }
    }

    /**
     * Moves the focus with focusNext and passes focusNext's result to handleResult as the scroll
     * amount, without the end-of-scroll signal.
     */
    public final int scrollLineDown() {
        int scrollinge = -1;
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            scrollinge = currentPage.focusNext();
            handleResult(scrollinge, false, focus);
        }
        return scrollinge;
    }

    /**
     * Moves the text cursor to the text line below, near the same x. Parts on the cursor's own
     * line are skipped. A part on a lower line that ends left of x is kept as a candidate (cursor
     * at its end) while the search stays within two lines. The first part reaching x takes the
     * cursor at the matching character.
     */
    public final void moveCursorToNextText() {
        int[] oldPos = currentPage.cursorRect(currentPage.cursorElement,
            currentPage.cursorPart, currentPage.cursorChar);
        FormPage page = currentPage;
        Font f = AppState.getFont(page.fontSize);
        int fheight = AppState.getFontHeight(page.fontSize)
            + Platform.theme().lineSpacing();
        int[] newPos
        = page.cursorRect(page.cursorElement, page.cursorPart, page.cursorChar);
        boolean textFound = false;
        for (int i = page.cursorElement; i < page.page.outBuffer.size(); i++) {
            Element el = (Element)
            page.page.outBuffer.elementAt(i);
            if (el.isText()) {
                int j = 0;
                int limit = el.parts == null ? 1 : el.parts.length;
                Element node;
                // Once a candidate is found, parts two or more lines below the cursor end the
                // search, so the cursor never jumps past the next line of text.
                while (j < limit && ((node = FormPage.getSubItem(el, j)).y < newPos[1] + fheight * 2 || !textFound)) {
                    String text = node.getAttribute((short) 155);
                    if (text == null || node.y < newPos[1] + fheight) {
                        j++;
                        continue;
                    }
                    // The part lies wholly left of the cursor's x, so it can only be a fallback
                    // with the cursor at its end.
                    if (node.x + node.width < newPos[0]) {
                        page.cursorPart = j;
                        page.cursorElement = i;
                        page.cursorChar = text.length();
                        textFound = true;
                        j++;
                        continue;
                    }
                    page.cursorElement = i;
                    int x;
                    // Finds the first prefix at least as wide as the cursor's offset into the
                    // part. For example, with 6-pixel characters and an offset of 20, the widths
                    // 0, 6, 12, 18, 24 stop the loop at x = 4.
                    for (x = 0; x < text.length()
                            && f.stringWidth(text.substring(0, x)) < newPos[0] - node.x; x++) {
                    }
                    page.cursorPart = j;
                    page.cursorChar = x;
                    break;
                }
                // j below limit means the inner loop stopped by a placement or by the two-line
                // bound; either way the cursor is set and the search ends here.
                if (j < limit) {
                    repaintRange(oldPos, page.revealCursor());
                    return;
                }
            }
        }

        // No text below was found, or the cursor was set as a fallback; revealCursor scrolls to
        // the cursor and the old and new spots are redrawn.
        repaintRange(oldPos, page.revealCursor());
    }

    /**
     * Moves the focus with focusPrevious and highlights it. With move true, handleResult tells the
     * view when nothing could move.
     */
    public final int scrollDown() {
        Platform.theme().setHighlight(true);
        int scrollinge = -1;
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            scrollinge = currentPage.focusPrevious();
            handleResult(scrollinge, true, focus);
        }
        return scrollinge;
    }

    /**
     * Mirror of moveCursorToNextText: scans elements from the cursor's backwards, and parts from
     * last to first, for the text line above the cursor near the same x.
     */
    public final void moveCursorToPrevText() {
        int[] oldPos = currentPage.cursorRect(currentPage.cursorElement,
            currentPage.cursorPart, currentPage.cursorChar);
        FormPage page = currentPage;
        Font f = AppState.getFont(page.fontSize);
        int fheight = AppState.getFontHeight(page.fontSize)
            + Platform.theme().lineSpacing();
        int[] newPos
        = page.cursorRect(page.cursorElement, page.cursorPart, page.cursorChar);
        boolean textFound = false;
        for (int i = page.cursorElement; i >= 0; i--) {
            Element el = (Element)
            page.page.outBuffer.elementAt(i);
            if (el.isText()) {
                int len = el.parts == null ? 1
                : el.parts.length;
                int j = len - 1;
                while (j >= 0) {
                    Element node = FormPage.getSubItem(el, j);
                    String text
                    = node.getAttribute((short) 155);
                    if (text == null) {
                        j--;
                        continue;
                    }
                    // Once a candidate is found, parts two or more lines above end the search.
                    if (node.y
                        <= newPos[1] - fheight * 2 && textFound) {
                        break;
                    }
                    if (node.y
                        > newPos[1] - fheight) {
                        j--;
                        continue;
                    }
                    // The part starts right of the cursor's x, so it is kept as a fallback with
                    // the cursor at its end.
                    if (node.x
                        > newPos[0]) {
                        page.cursorElement = i;
                        page.cursorPart = j;
                        page.cursorChar = text.length();
                        textFound = true;
                        j--;
                        continue;
                    }
                    page.cursorElement = i;
                    page.cursorPart = j;
                    int x;
                    // Finds the longest prefix no wider than the offset. For example, with 6-pixel
                    // characters, length 5 and an offset of 20, the widths 30, 24, 18 stop the
                    // loop at x = 3.
                    for (x = text.length(); x >= 0
                            && f.stringWidth(text.substring(0, x)) > newPos[0] - node.x; x--) {
                    }
                    page.cursorChar = x;
                    break;
                }
                if (j >= 0) {
                    repaintRange(oldPos, page.revealCursor());
                    return;
                }
            }
        }

        repaintRange(oldPos, page.revealCursor());
    }

    /**
     * Steps the focus or the view up by one line. The result is the negative distance scrolled, 0
     * when only the focus moved, or -1 at the top.
     */
    public final int scrollUp() {
        int scrollinge = -1;
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            FormPage page = currentPage;
            int delta;
            // atTop(false) is FormPage's test of whether an upward step has anywhere to go; -1
            // tells handleResult that nothing moved.
            if (page.atTop(false)) {
                delta = -1;
            } else {
                int fh = AppState.getFontHeight(page.fontSize)
                    + Platform.theme().lineSpacing();
                int y = page.scrollY;
                Element previous = page.previousFocusable();
                // No focusable element above, so the view scrolls one line, stopping at 0. For
                // example, with a line height of 20 and scrollY -10, scrollY becomes 0 and the
                // result is -10.
                if (previous == null) {
                    if (page.scrollY < 0) {
                        page.scrollY += fh;
                        if (page.scrollY > 0) {
                            page.scrollY = 0;
                        }
                        delta = -Math.abs(page.scrollY - y);
                    } else {
                        delta = 0;
                    }
                } else {
                    Rect focusRect = page.focus.getBounds();
                    Rect previousRect = previous.getBounds();
                    // The previous element's bottom is still on screen, so it can take the focus.
                    // The view scrolls a line if that element's top is above the screen, or if the
                    // old focus sits within the first line.
                    if (previousRect.y + previousRect.height + page.scrollY > 0) {
                        page.focusItem(previous);
                        if (previousRect != null && previousRect.y + page.scrollY < 0 && page.scrollY < 0) {
                            page.scrollY += fh;
                            if (page.scrollY > 0) {
                                page.scrollY = 0;
                            }
                        } else if (focusRect.y + page.scrollY < fh && page.scrollY < 0) {
                            page.scrollY += fh;
                            if (page.scrollY > 0) {
                                page.scrollY = 0;
                            }
                        }
                    } else if (page.scrollY < 0) {
                        page.scrollY += fh;
                        if (page.scrollY > 0) {
                            page.scrollY = 0;
                        }
                    }
                    // Negative because the view moved up; handleResult passes the value to the
                    // renderer's scroll.
                    delta = (page.scrollY != y)
                        ? -Math.abs(page.scrollY - y) : 0;
                }
            }
            scrollinge = delta;
            handleResult(scrollinge, true, focus);
        }
        return scrollinge;
    }

    /**
     * Moves the text cursor one step left with moveCursorLeft, using its result as the scroll
     * amount, and redraws from the old cursor rect to the new one.
     */
    public final void repaintCursor() {
        int[] rect = currentPage.cursorRect(currentPage.cursorElement,
            currentPage.cursorPart, currentPage.cursorChar);
        repaintRange(rect, currentPage.moveCursorLeft());
    }

    /**
     * Steps the focus to the next focusable element, or scrolls the view down one line. The result
     * is the positive distance scrolled, or 0.
     */
    public final int scrollPageUp() {
        int scrollinge = -1;
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            FormPage page = currentPage;

            int fh =
            AppState.getFontHeight(page.fontSize)
            + Platform.theme().lineSpacing();
            int y = page.scrollY;
            Element next = page.nextFocusable();
            int scrollDelta;
            // No focusable element below: scroll a line, with clampScroll keeping the view inside
            // the content.
            if (next == null) {
                page.scrollY -= fh;
                page.clampScroll();
                scrollDelta = Math.abs(
                page.scrollY - y);
            } else {
                Rect bounds = next.getBounds();
                // The next element starts below the last full line and there is content below the
                // view, so the view scrolls instead of moving the focus off screen. For example,
                // with viewHeight 300, line height 20 and scrollY 0, an element at y 290 is past
                // 280.
                if (bounds.y + page.scrollY > page.viewHeight - fh &&
                page.viewHeight - page.scrollY < page.contentHeight) {
                    page.scrollY -= fh;
                    page.clampScroll();
                } else {
                    page.focusItem(next);
                }
                if (page.scrollY > 0) {
                    page.scrollY = 0;
                }
                scrollDelta = (page.scrollY != y) ?
                Math.abs(page.scrollY - y) : 0;
            }
            scrollinge = scrollDelta;
            handleResult(scrollinge, false, focus);
        }
        return scrollinge;
    }

    /**
     * Moves the text cursor one character right. At the end of a part it goes to the next part. At
     * the end of the element's last part it goes to part 0, character 0 of the first later text
     * element that has text in any part.
     */
    public final void moveCursorNextChar() {
        int[] oldPos = currentPage.cursorRect(currentPage.cursorElement,
            currentPage.cursorPart, currentPage.cursorChar);
        FormPage page = currentPage;
        ElementList list = page.page.outBuffer;
        Element e = (Element) list.elementAt(page.cursorElement);
        String text = FormPage.getItemText(e, page.cursorPart);
        // text is null for a part without text, so such a part is left at once.
        if (text != null && page.cursorChar < text.length()) {
            page.cursorChar++;
        } else {
            int limit = e.parts == null ? 1 : e.parts.length;
            if (page.cursorPart >= limit - 1) {
                for (int i = page.cursorElement + 1;
                i < page.page.outBuffer.size();
                i++) {
                    Element node
                    = (Element) page.page.outBuffer.elementAt(i);
                    if (node.isText()) {
                        int subNodeLength = node.parts == null ? 1 : node.parts.length;
                        int j;
                        for (j = 0; j < subNodeLength; j++) {
                            if (FormPage.getItemText(node, j) != null) {
                                page.cursorElement = i;
                                page.cursorPart = 0;
                                page.cursorChar = 0;
                                break;
                            }
                        }
                        if (j < subNodeLength) {
                            break;
                        }
                    }
                }
            } else {
                page.cursorPart++;
                page.cursorChar = 0;
            }
        }

        repaintRange(oldPos, page.revealCursor());
    }

    /**
     * Scrolls the view up by a screen less one line and picks a focus inside the new view. It
     * returns the negative scroll distance, 0, or -1 when stopped or already at the top. With
     * onlyUseNewPositions, only the element just before the focus is considered.
     */
    public final int scrollToPrevLink(boolean onlyUseNewPositions) {
        if (stopped) {
            return -1;
        }
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            FormPage page = currentPage;
            int selection;
            if (page.atTop(true)) {
                selection = -1;
            } else if (page.scrollY == 0) {
                page.focusFirst();
                selection = 0;
            } else {
                // For example, with scrollY -500, viewHeight 300 and a line height of 20, start is
                // -220, so the line at the top of the old view ends up at the bottom of the new
                // one.
                int minY
                = AppState.getFontHeight(page.fontSize) + Platform.theme().lineSpacing();
                int start
                = page.scrollY + page.viewHeight - minY;
                if (start > 0) {
                    start = 0;
                }
                Element previousGroup
                    = page.previousFocusable();
                int previousIndex = page.step;
                Element oldElement = previousGroup;
                int oldIndex = previousIndex;
                // The previous element is dropped when it would still lie wholly above the new
                // view.
                if (onlyUseNewPositions) {
                    if (previousGroup != null && (previousGroup.getBounds().y
                         + previousGroup.getBounds().height + start) < 0) {
                        previousGroup = null;
                    }
                } else {
                    // Walks back through focusable elements, page.step at a time, while their tops
                    // lie below the new top edge. The loop remembers the last such element and its
                    // offset from the focus.
                    while (page.focusIndex - oldIndex >= 0 && previousGroup != null
                            && previousGroup.getBounds().y > -start) {
                        oldIndex = previousIndex;
                        oldElement = previousGroup;
                        previousGroup = page.itemBefore(page.focusIndex - previousIndex);
                        previousIndex += page.step;
                    }
                }
                // Focuses the remembered element when the walk stopped at one above the view. When
                // nothing precedes the focus at all, the first element is focused.
                if (previousGroup != null) {
                    page.focusItemAt(oldElement,
                        page.focusIndex - oldIndex);
                } else if (page.focusIndex - oldIndex == 0) {
                    page.focusFirst();
                }
                int y = page.scrollY;
                page.scrollY = (short) start;
                if (page.scrollY > 0) {
                    page.scrollY = 0;
                }
                selection =
                (page.scrollY != y) ?
                -Math.abs(page.scrollY - y) : 0;
            }
            handleResult(selection, true, focus);
            return selection;
        }
        return -1;
    }

    /**
     * Scrolls the view down by a screen less one line, stopping at the bottom, and focuses the
     * first focusable element inside the new view. At the bottom, or when the content fits, it
     * focuses the last element instead.
     */
    public final int scrollPageEnd() {
        if (stopped) {
            return -1;
        }
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            int selection;
            FormPage page = currentPage;
            if (page.scrollY != page.viewHeight - page.contentHeight
                    && page.viewHeight < page.contentHeight) {
                int t =
                AppState.getFontHeight(page.fontSize) + Platform.theme().lineSpacing();
                // For example, with scrollY 0, viewHeight 300, a line height of 20 and
                // contentHeight 1000, z is -280. The lower limit is 300 - 1000 = -700, so z stays
                // at -280.
                int z = page.scrollY - page.viewHeight + t;

                if (z < page.viewHeight - page.contentHeight) {
                    z = page.viewHeight - page.contentHeight;
                }

                // Skips focusable elements whose tops are above the new top edge (y at most -z).
                Element candidate = page.nextFocusable();
                int offset = 1;
                while (candidate != null &&
                    (candidate.getBounds().y <= -z)) {
                    candidate = page.itemAfter(page.focusIndex + offset);
                    offset++;
                }

                // Only an element starting above the new bottom edge (-z + viewHeight) takes the
                // focus.
                if (candidate != null && candidate.getBounds().y < -z + page.viewHeight) {
                    page.focusItemAt(candidate, page.focusIndex + offset);
                }
                int y = page.scrollY;
                page.scrollY = (short) z;
                page.clampScroll();
                selection = (page.scrollY != y) ?
                Math.abs(page.scrollY - y) : 0;
            } else {
                page.focusLast();
                selection = 0;
            }
            handleResult(selection, false, focus);
            return selection;
        }
        return -1;
    }

    /**
     * Focuses the first element and scrolls to 0. The result passed on is -1 when already at the
     * top, else the negative distance scrolled, or 0.
     */
    public final void scrollToTop() {
        if (stopped) {
            return;
        }
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            int scrollinge;
            FormPage page = currentPage;
            if (page.atTop(true)) {
                scrollinge = -1;
            } else {
                page.focusFirst();
                if (page.scrollY != 0) {
                    int y = page.scrollY;
                    page.scrollY = 0;
                    scrollinge = (page.scrollY != y) ?
                    -Math.abs(page.scrollY - y) : 0;
                } else {
                    scrollinge = 0;
                }
            }
            handleResult(scrollinge, true, focus);
        }
    }

    /**
     * Focuses the last element and, when the content is taller than the view or equal to it,
     * scrolls so the content's end meets the view's bottom.
     */
    public final void scrollToBottom() {
        if (stopped) {
            return;
        }
        if (currentPage != null) {
            Element focus
            = currentPage.focus;
            int delta = 0;
            FormPage page = currentPage;
            page.focusLast();
            // viewHeight - contentHeight is the lowest scrollY; for example, a 300-pixel view on
            // 1000 pixels of content ends at -700.
            if (page.scrollY != page.viewHeight - page.contentHeight
                    && page.viewHeight <= page.contentHeight) {
                int t = page.scrollY;
                page.scrollY =
                    page.viewHeight - page.contentHeight;
                page.clampScroll();
                delta = (page.scrollY != t) ?
                Math.abs(page.scrollY - t) : 0;
            }
            handleResult(delta, false, focus);
        }
    }

    /**
     * Ends a navigation whose page has not reached the screen. The history move it made is undone:
     * a new entry is removed, a Back or Forward index change is reversed. pendingPage is dropped
     * and the loader is told which URL is current. serialize calls it when a load is unfinished.
     */
    public final void commitNavigation() {
        String referer = currentEntry != null ? currentEntry.url : null;
        if (currentPage != null && currentPage != pendingPage) {
            // navMode 0: the entry pushed for the new load is removed, except during a reload or
            // when it is the only entry.
            if (navMode == 0) {
                if (!navigating && canGoBack()) {
                    removeEntry(currentEntry);
                }
            } else if (navMode == 1) {
                historyIndex++;
            } else if (navMode == 2) {
                historyIndex--;
            }
            pendingPage = null;
            currentEntry = currentEntry();
        }
        // These steps run whether or not a page was pending, so any download is discarded (code
        // 2).
        navigating = false;
        finishUpload(2, false);
        // After a skin request, the loader is told the request's base URL instead of the entry's.
        if (lastRequest != null) {
            loader.updateEntry(sessionKey, lastRequest.baseUrl);
            lastRequest = null;
            return;
        }
        loader.updateEntry(sessionKey, referer);
    }

    /**
     * Tells the loader the current entry's URL; goBack and goForward call it when a history load
     * is still running.
     */
    private void flushCurrentUrl() {
        if (currentEntry != null) {
            loader.updateEntry(sessionKey, currentEntry.url);
        }
    }

    /**
     * Acts only on a real change. The page layout, the renderer and AppState's screen size are
     * updated together so they agree on the viewport.
     */
    public final void setViewportRange(int w, int h, int bottomInset) {
        if (width != w || height != h || bottomInset != this.bottomInset) {
            width = w;
            height = h;
            this.bottomInset = bottomInset;
            updateLayout();
            Platform.renderer().resize(w, h);
            AppState.setScreenSize((short) w, (short) h);
        }
    }

    /**
     * Fits the shown page to the usable area (height minus bottomInset) and keeps scrollY inside
     * the content.
     */
    private void updateLayout() {
        FormPage page = currentPage;
        if (page != null) {
            int availableWidth = width;
            int availableHeight = height - bottomInset;

            // Keep the focused element visible when the viewport shrinks.
            if (availableHeight < page.viewHeight && page.focus != null) {
                Rect rect = page.focus.getBounds();
                if (rect != null
                        && rect.y < page.viewHeight - page.scrollY
                        && rect.y + rect.height > availableHeight - page.scrollY) {
                    // For example, viewHeight 300 shrinking to 250 with a focus spanning 260 to
                    // 280 at scrollY 0: 260 < 300 and 280 > 250, so scrollY becomes -50 and the
                    // focus moves up into view.
                    page.scrollY -= page.viewHeight - availableHeight;
                }
            }

            page.viewWidth = availableWidth;
            page.viewHeight = availableHeight;

            // After a size change, scrollY is pulled back so the content's end is not above the
            // view's bottom; a page shorter than the view is left alone.
            if (page.scrollY < 0 && page.scrollY < availableHeight - page.contentHeight) {
                page.scrollY = availableHeight - page.contentHeight;
            }
        }
    }

    /**
     * Detaches this session from the loader and the platform, then marks the page dirty.
     */
    public final void release() {
        loader.removeSite(sessionKey);
        Platform.detach(this);
        invalidatePage();
    }

    /**
     * Empties the shown page's image table.
     */
    public final void clearTasks() {
        if (currentPage != null) {
            currentPage.images.clear();
        }
    }

    /**
     * Returns false when there is no earlier entry. Otherwise it opens that entry and reports true
     * before the load completes.
     */
    public final boolean goBack() {
        if (stopped) {
            // stopped means a history load is still running; the loader is first told the current
            // entry's URL.
            flushCurrentUrl();
        }
        HistoryEntry previous
        = previousEntry();
        if (previous == null) {
            return false;
        }

        // navMode 1 lets commitNavigation or notifyString undo this decrement if the load is
        // abandoned.
        synchronized (lockObject()) {
            openEntry(previous, true);
            navMode = 1;
            historyIndex--;
        }
        return true;
    }

    /**
     * Saves the scroll and form state of the shown page into its entry before switching, so
     * returning to it restores them. back marks the page as entered by going back.
     */
    private void openEntry(HistoryEntry entry, boolean back) {
        // State is copied only when an entry and a page both exist; the first navigation has
        // nothing to save.
        if (currentEntry != null && currentPage != null) {
            currentEntry.readFrom(currentPage);
            if (currentPage.page != null) {
                currentEntry.readValues(currentPage.page);
            }
        }
        currentEntry = entry;
        beginEntry(entry);

        // A stored payload is re-parsed from memory. A modified entry is fetched again from its
        // base URL. Anything else is reloaded through enqueueLoad with its original referer, method
        // and body.
        if (entry.payload != null) {
            // stopped makes paint's commitPage wait; finishEntry shows the page once its last
            // chunk arrives.
            stopped = true;
            loader.loadBuffer(sessionKey, entry.payload, entry.fontSize, back);
        } else if (entry.modified) {
            HttpRequest req = new HttpRequest(entry.baseUrl);
            loader.send(sessionKey, req);
        } else {
            stopped = true;
            if (entry != null) {
                String id = loader.enqueueLoad(sessionKey, entry.baseUrl, entry.referer,
                    entry.method, entry.body, back);
                // The loader id is remembered, so notifyString can drop this entry if the load
                // fails.
                if (pendingDocs == null) {
                    pendingDocs = new Hashtable(1);
                }
                pendingDocs.put(id, entry);
            }
        }
    }

    /**
     * Returns true when a forward entry opened or a next page started loading.
     */
    public final boolean goForward() {
        if (stopped) {
            flushCurrentUrl();
        }

        HistoryEntry forward
        = null;
        // The entry after the current one, when there is one.
        if (historyIndex + 1 < history.size()) {
            forward
            = (HistoryEntry) history.elementAt(historyIndex + 1);
        }

        // Same rule as canGoForward: without forward history, the page's nextUrl is followed only
        // on this session's host.
        if (forward == null) {
            if (loader.isSameHost(sessionKey, currentPage.nextUrl)) {
                navigateTo(currentPage.nextUrl, false);
                return true;
            } else {
                return false;
            }
        }
        synchronized (lockObject()) {
            openEntry(forward, false);
            navMode = 2;
            historyIndex++;
        }
        return true;
    }

    /**
     * Stops the loader's timer for this session, drops all history and clears the shown page
     * before unregistering.
     */
    public final void destroy() {
        loader.stopTimer(sessionKey);
        if (history != null) {
            history.removeAllElements();
            history = null;
        }

        currentPage.clear();
        AppState.getInstance().listeners.unregister(this);
    }

    /**
     * Scrolls to the element named by a "#name" fragment and focuses the first focusable element
     * below it. Returns false while stopped, for "#" alone, or when nothing matches. "top" and
     * "bottom" work only when no element carries that name.
     */
    private boolean handleAnchor(String expr) {
        if (stopped) {
            return false;
        }
        if (expr == null || expr.length() <= 1) {
            return false;
        }
        expr = expr.substring(1);

        ElementList list = currentPage.page.outBuffer;
        for (int i = 0; i < list.size(); i++) {
            Element ele = (Element) list.elementAt(i);
            // An element matches when either of two attributes (114 or 127) equals the fragment.
            String id = ele.getAttribute((short) 114);
            String name = ele.getAttribute((short) 127);
            if (expr.equals(id) || expr.equals(name)) {
                FormPage page = currentPage;

                int scrollID = 0;
                ElementList ae = page.page == null ? null : page.page.outBuffer;
                if (i >= 0 && ae != null && ae.size() != 0 && i < ae.size()) {
                    Element target = (Element) ae.elementAt(i);
                    int loc = target.getBounds().y;
                    int scrollRateY = page.scrollY;
                    // Puts the target's top at the top of the view, within the content's bounds.
                    // For example, target y 400 and scrollY -100 give scrollY -400, so scrollID =
                    // -100 - (-400) = 300.
                    page.scrollY = -loc;
                    page.clampScroll();
                    scrollID = scrollRateY - page.scrollY;

                    if (page.items != null) {
                        // The view moved up, so focusIndex is reset to -1 and the search for a
                        // focus starts from the first element.
                        if (scrollID < 0) {
                            page.focusIndex = -1;
                        }
                        Element candidate = page.nextFocusable();
                        int j = 1;
                        while (candidate != null &&
                            candidate.getBounds().y <= loc) {
                            candidate = page.itemAfter(page.focusIndex + j);
                            j++;
                        }
                        if (candidate != null) {
                            page.focusItemAt(candidate, page.focusIndex + j);
                        }
                    }
                }

                Platform.renderer().scroll(scrollID);
                return true;
            }
        }
        // Fallback names, used only when no element is named "top" or "bottom".
        if (expr.equals("top")) {
            scrollToTop();
            return true;
        } else if (expr.equals("bottom")) {
            scrollToBottom();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records a history entry and a new pending page, then sends the request as a new navigation
     * (navMode 0).
     */
    private void loadRequest(HttpRequest req) {
        prepareRequest(req);
        loadRequestDirect(sessionKey, req);
    }

    /**
     * Makes a history entry for req and a fresh pendingPage for it. The outgoing page's scroll,
     * focus and form values are saved into its own entry first, so Back can restore them.
     */
    private void prepareRequest(HttpRequest req) {
        if (req == null) {
            return;
        }
        if (pendingPage != null && currentPage.requestUrl != pendingPage.requestUrl
                && !ByteUtils.equal((byte[]) null, (byte[]) null)) {
            removeEntry(currentEntry);
            currentEntry = currentEntry();
        }
        // readFrom copies scroll and focus; readValues copies form values from the parsed
        // document.
        if (currentEntry != null && currentPage != null) {
            currentEntry.readFrom(currentPage);
            if (currentPage.page != null) {
                currentEntry.readValues(currentPage.page);
            }
        }
        // pushEntry may refuse an entry with the same URL and body as the current one;
        // currentEntry still becomes this new object.
        HistoryEntry entry = new HistoryEntry(req.url, req.body, req.getHeader("Referer"), req.method);
        pushEntry(entry);
        currentEntry = entry;
        synchronized (lockObject()) {
            beginEntry(currentEntry);
        }
    }

    /**
     * addReferer decides whether the current page's URL goes out as the Referer header.
     */
    private void navigateTo(String url, boolean addReferer) {
        startLoad(url, addReferer, 50);
    }

    /**
     * Reads the numeric "KmttWap_Act" query parameter, but only for URLs on the app's own host or
     * containing the fixed skin path. Returns -1 otherwise, when the parameter is missing, or when
     * it is not a number.
     */
    private static int getActionType(String s) {
        try {
            int x = -1;
            if (AppState.isOwnHost(WebResources.getHost(s)) || s.indexOf("203.0.113.10/skin") > 0) {
                String value = ByteUtils.queryParam("KmttWap_Act", s);
                if (value != null && value.length() > 0) {
                    x = Integer.parseInt(value);
                }
            }

            return x;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds the request for a URL, specialised by its action type. It returns null when a skin
     * install is refused, and the caller then loads nothing. For example, a URL with KmttWap_Act=3
     * becomes a cached POST with up to 5 retries and timeout code 57.
     */
    private HttpRequest buildRequest(String url, int timeout) {
        HttpRequest req = new HttpRequest(url);
        req.timeout = timeout;
        int action
        = getActionType(url);
        // Action 2 posts the payload Upload.collect gathers and clears suppressAlerts.
        if (action == 2) {
            suppressAlerts = false;
            byte[] payload = Upload.collect();
            req = new HttpRequest(55, url, payload);
            req.method = "POST";
            req.putHeader("Content-Type", "application/multipart-formdata");
        } else if (action == 3) {
            req.timeout = 57;
            req.method = "POST";
            req.retries = 5;
            req.putHeader("Content-Type", "application/multipart-formdata");
            req.cached = true;
        } else if (action == 5) {
            // Action 5 is a skin install: allowed only while FontCache has room, and kept in
            // lastRequest so startLoad sends it without a history entry.
            if (FontCache.canInstall(FontCache.skinIdOf(url))) {
                req.timeout = 57;
                req.method = "POST";
                req.retries = 5;
                req.putHeader("Content-Type", "application/multipart-formdata");
                req.cached = true;
                lastRequest = req;

                String s;
                if ((s = ByteUtils.queryParam("id", url)) != null) {
                    try {
                        int id = Integer.parseInt(s);
                        if (FontCache.isInstalled(id)) {
                            // A skin already installed aborts with an alert, and no request
                            // is kept. A non-numeric id skips this check.
                            req = null;
                            lastRequest = null;
                            view.showAlert(ResourceText.get("qtj_skin_exist_alert"), Analytics.skinExists);
                        }
                    } catch (Exception e) {
                    }
                }

            } else {
                // No room for another skin: an alert is shown and no request is made.
                view.showAlert(ResourceText.get("qtj_skin_full_alert"), Analytics.skinFull);
                req = null;
            }
        }
        return req;
    }

    /**
     * Resolves url against the shown page, builds the request and sends it. Timeout 56 means a
     * download, a code 57 skin request goes straight to the loader, and anything else becomes a
     * new history entry.
     */
    private void startLoad(String url, boolean addReferer, int timeout) {
        // Any open download is discarded (code 2) before a new load begins.
        finishUpload(2, false);
        navigating = false;
        lastRequest = null;
        // Read before resolving so relative links resolve against the page on screen.
        String referer = FormPage.urlOf(currentPage);
        url = WebResources.resolveUrl(url, referer);
        HttpRequest req
        = buildRequest(url, timeout);
        if (req == null) {
            return;
        }

        // While suppressAlerts is on, the view decides: a confirmed URL is only logged and marked
        // visited; nothing is loaded.
        if (suppressAlerts) {
            boolean confirmed = view.confirmOpen(url);
            if (confirmed) {
                ByteUtils.log((byte) 2, (byte) 0, url);
                markVisited();
            }
            return;
        }

        if (addReferer) {
            req.putHeader("Referer", referer);
        }

        // Marks the focused link visited before the new page replaces it.
        markVisited();
        if (timeout == 56) {
            // The download request is kept so chunks in notifyObject and errors in notifyString
            // can be matched to it by key and id.
            pendingRequest = req;
            loadRequest(pendingRequest);
        } else if (req.timeout == 57 && req.equals(
            lastRequest)) {
            // The skin request from buildRequest is the same object as lastRequest, so it is sent
            // without adding a history entry.
            loader.send(sessionKey, req);
        } else {
            loadRequest(req);
        }
    }

    /**
     * Loader callback asking this session to load url, with an optional Referer. It sends a new
     * navigation without pushing a history entry. Calls for other sessions are ignored.
     */
    public final void notifyKeyValue(String key, String url, String referer) {
        if (key != sessionKey) {
            return;
        }
        lastRequest
        = null;
        HttpRequest req = new HttpRequest(url);
        if (referer != null) {
            req.putHeader("Referer", referer);
        }
        loadRequestDirect(key, req);
    }

    /**
     * The page keeps its own copy of the state.
     */
    private void setState(int st) {
        this.state = st;
        if (currentPage != null) {
            currentPage.state = st;
        }
    }

    /**
     * Acts on the focused element by its type: follows links, runs form actions, toggles
     * checkboxes and radios, opens selects and editors, submits forms or expands groups. submit
     * lets the view handle a login first (validateCredentials) when both login fields are filled.
     */
    public final void activate(boolean submit) {
        Element focus = currentPage.focus;
        if (focus == null) {
            return;
        }
        // Integer.MIN_VALUE means the element has no script node; otherwise the action goes to
        // submitBroker.
        int screenElement = focus.getIntAttribute((short) 200);

        dispatch:
        switch (focus.type) {
            case 3:
            case 49: {
                if (screenElement != Integer.MIN_VALUE) {
                    submitBroker(screenElement, (byte) -73, submit);
                    return;
                }

                // Attribute 12 sets the kind of action: 2 follows the element's link (attribute
                // 110), 93 runs the form action whose id is in attribute 201.
                int behaviour = focus.getIntAttribute((short) 12);
                if (behaviour == 2) {
                    String href;
                    if ((href = focus.getAttribute((short) 110)) != null) {
                        handleLink(href, focus);
                    }
                    break;
                }
                int actionId;
                // The form action is looked up by id among the document's inBuffer entries.
                if (behaviour == 93 && (actionId = focus.getIntAttribute((short) 201)) != Integer.MIN_VALUE) {
                    int sz = currentPage.page.inBuffer.size();
                    for (int i = 0; i < sz; i++) {
                        FormAction action =
                        (FormAction) currentPage.page.inBuffer.elementAt(i);
                        if (actionId == action.id) {
                            if (submit && validateCredentials()) {
                                break dispatch;
                            }
                            try {
                                // Action type 1 sends a request built from the action's fields,
                                // type 2 goes back when it can, type 3 reloads.
                                if (action.type == 1) {
                                    boolean addReferer = action.addReferer;
                                    String path = action.value;

                                    boolean isPost = action.method == 0;

                                    // Placeholders in the action's path are filled from the page's
                                    // named fields.
                                    path
                                    = FormPage.substitute(currentPage.fieldsByName, path, true);

                                    Hashtable values = currentPage.fieldsByName;
                                    StringBuffer buf
                                    = new StringBuffer();

                                    for (int j = 0, size = action.fields.size(); j < size; j++) {
                                        Element el =
                                        (Element) action.fields.elementAt(j);
                                        // Only fields with attribute 12 equal to 99 add a
                                        // name=value pair.
                                        if (el.getIntAttribute((short) 12) == 99) {
                                            String name = el.getAttribute((short) 160);
                                            // A value that parseVariable recognises gives a field
                                            // id and a mode. The value is then taken from that
                                            // field, URL-encoded for "escape" or unescaped for
                                            // "unesc". Anything else is used as written.
                                            String[] tokens = FormPage.parseVariable(name);
                                            if (tokens != null) {
                                                String id = tokens[0];
                                                String mode = tokens[1];
                                                String resolved = null;
                                                Object match = values.get(id);
                                                if (match instanceof InputElement) {
                                                    InputElement input = (InputElement) match;
                                                    if (input.value != null) {
                                                        resolved = input.value;
                                                    }
                                                } else if (match instanceof SelectElement) {
                                                    SelectElement select = (SelectElement) match;
                                                    // A multiple select joins its selected values with
                                                    // ';'. For example, selected "a" and "b" give
                                                    // "a;b;", trimmed to "a;b".
                                                    if (select.multiple) {
                                                        resolved = "";
                                                        int optionCount = select.options.size();
                                                        for (int o = 0; o < optionCount; o++) {
                                                            Object op = select.options.elementAt(o);
                                                            if (op instanceof SelectOption
                                                                    && ((SelectOption) op).selected) {
                                                                String oval = FormAction.optionValue((SelectOption) op);
                                                                resolved = resolved + oval + ";";
                                                            }
                                                        }

                                                        if (resolved.length() > 1) {
                                                            resolved = resolved.substring(0, resolved.length() - 1);
                                                        }
                                                    } else if (select.selectedIndex >= 0) {
                                                        resolved
                                                        = ((SelectOption) select.options.elementAt(select.selectedIndex)).value;
                                                    } else {
                                                        resolved
                                                        = select.getAttribute((short) 160);
                                                    }
                                                }

                                                // A referenced field with no value contributes an
                                                // empty string.
                                                if (resolved == null) {
                                                    resolved = "";
                                                } else if ("escape".equals(mode)) {
                                                    resolved = WebResources.urlEncode(resolved, true);
                                                } else if ("unesc".equals(mode)) {
                                                    resolved = PathUtils.unescape(resolved, true);
                                                }
                                                name = resolved;
                                            }
                                            if (name
                                                == null) {
                                                name = "";
                                            }
                                            // Each value is encoded once more before it is
                                            // appended under the field's name (attribute 127).
                                            String escaped = WebResources.urlEncode(name, true);
                                            buf.append(el.getAttribute((short) 127))
                                            .append('=')
                                            .append(escaped)
                                            .append('&');
                                        }
                                    }

                                    String result = buf.toString();
                                    // Strips the last '&'. Otherwise a trailing "&amp;" is
                                    // removed.
                                    if (result.length() > 0 && result.charAt(result.length() - 1) == '&') {
                                        result = result.substring(0, result.length() - 1);
                                    } else if (result.length() >= 5
                                            && result.substring(result.length() - 5, result.length())
                                                    .compareTo("&amp;") == 0) {
                                        result
                                        = result.substring(0, result.length() - 5);
                                    }
                                    // The path is resolved against the shown page.
                                    String url = WebResources.resolveUrl(path, currentPage.url);
                                    HttpRequest req;
                                    if (isPost) {
                                        req
                                        = new HttpRequest(url);
                                        req.body
                                        = ByteUtils.toUtf8Bytes(result);
                                        req.method
                                        = "POST";
                                    } else {
                                        String full;
                                        // GET: the pairs start the query after '?' or are appended
                                        // after '&'. For example, "p?x=1" plus "y=2" gives
                                        // "p?x=1&y=2".
                                        if (url.indexOf('?') < 0) {
                                            full
                                            = url + '?' + result;
                                        } else {
                                            if (url.charAt(url.length() - 1)
                                                != '&') {
                                                url = url + '&';
                                            }
                                            full
                                            = url + result;
                                        }

                                        req
                                        = new HttpRequest(full);
                                        req.method
                                        = "GET";
                                    }
                                    // urlOf gives the address of the shown page for the Referer.
                                    String baseUrl = FormPage.urlOf(currentPage);
                                    if (addReferer) {
                                        req.putHeader("Referer", baseUrl);
                                    }

                                    loadRequest(req);
                                    break dispatch;
                                }
                                if (action.type == 2) {
                                    if (canGoBack()) {
                                        goBack();
                                    }
                                    return;
                                }
                                // Type 3 reloads; any other type ends the action without a
                                // request.
                                if (action.type == 3) {
                                    reload();
                                }
                                return;
                            } catch (Throwable e) {
                                break dispatch;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            case 15: {
                if (focus instanceof InputElement) {
                    InputElement check = (InputElement) focus;
                    // inputType 3 toggles a checkbox, inputType 4 selects a radio.
                    if (check.inputType == 3) {
                        check.checked = !check.checked;
                        invalidatePage();
                    } else if (check.inputType == 4) {
                        // A radio outside a form clears every radio in the document whose group
                        // name matches, ignoring case, then checks itself.
                        if (check.form != null) {
                            check.form.select(check);
                        } else {
                            int sz = check.document.outBuffer.size();
                            for (int u = 0; u < sz; u++) {
                                Object r = check.document.outBuffer.elementAt(u);
                                if (r instanceof InputElement) {
                                    InputElement other = (InputElement) r;
                                    if (other.inputType == 4 && other.group != null
                                            && other.group.equalsIgnoreCase(check.group)) {
                                        other.checked = false;
                                    }
                                }
                            }
                            check.checked = true;
                        }
                    }
                    invalidatePage();
                    return;
                }
                break;
            }
            // The view handles the object element.
            case 19: {
                view.activateObject();
                return;
            }
            case 21: {
                if (screenElement != Integer.MIN_VALUE) {
                    submitBroker(screenElement, (byte) -73, submit);
                    return;
                }
                if (focus instanceof InputElement) {
                    InputElement input = (InputElement) focus;
                    // inputType 8 resets the form, inputType 7 submits it; other inputs of this
                    // type do nothing.
                    if (input.inputType == 8) {
                        input.form.reset();
                        invalidatePage();
                        break;
                    }
                    if (input.inputType == 7) {
                        submitForm(input, submit);
                    }
                    return;
                }
                break;
            }
            // Both types open the popup when the focus is a select.
            case 22:
            case 23:
                if (focus instanceof SelectElement) {
                    openSelect((SelectElement) focus);
                    return;
                }
                break;
            case 30: {
                if (focus instanceof InputElement) {
                    InputElement[] elements = currentPage.loginFields();
                    // A text input goes to handleInput unless it is a login field and the view
                    // takes over the login.
                    if (focus != elements[0] && focus != elements[1]
                            || null == elements[0] || !view.handleLoginInput()) {
                        handleInput();
                        return;
                    }
                    return;
                }
                break;
            }
            // The order is a script node, then a form button, then the element's link.
            case 36: {
                if (screenElement != Integer.MIN_VALUE) {
                    submitBroker(screenElement, (byte) -73, submit);
                    return;
                }
                if (focus instanceof InputElement) {
                    submitForm((InputElement) focus, submit);
                    return;
                }
                String href;
                if ((href = focus.getAttribute((short) 110)) != null) {
                    handleLink(href, focus);
                }
                return;
            }
            // The element after the header tells the state: if it is hidden, the group is
            // collapsed and gets expanded.
            case 50: {
                ElementList objects = focus.document.outBuffer;
                int i = objects.indexOf(focus);
                Element next = (Element) objects.elementAt(i + 1);
                // Assumes the header is not the last element in outBuffer.
                boolean expanded = next.hidden;
                toggleGroup(focus, null, currentPage, expanded);
                invalidatePage();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows or hides the elements of a group that follow header el, then moves the elements below
     * by the group's height and adjusts contentHeight. fEl, when given, is the last element laid
     * out before; elements up to it are not moved again when the group's state changes.
     */
    private void toggleGroup(Element el, Element fEl,
    FormPage page, boolean expanded) {
        ElementList objects
        = el.document.outBuffer;
        int j
        = objects.indexOf(el);
        int startIndex = j + 1;
        // Attribute 204 counts the group's elements after the header. For example, a header at
        // index 10 with count 3 covers indexes 11 to 13.
        int endIndex = j + el.getIntAttribute((short) 204);

        Element next
        = (Element) objects.elementAt(endIndex);
        // True only when the group's last element is not already in the requested state.
        boolean adjustFocus
        = (next.hidden != expanded);

        // expanded true shows the elements; false hides them.
        for (int i = startIndex; i <= endIndex && i < objects.size(); i++) {
            Element node
            = (Element) objects.elementAt(i);
            node.hidden = !expanded;
        }
        Element expand
        = (Element) objects.elementAt(endIndex);
        // The distance from the header's bottom to the last member's bottom, plus 1. For example,
        // a header at y 100 height 20 with a last member at y 180 height 20 gives 200 - 120 + 1 =
        // 81.
        int groupHeight = expand.getBounds().y + expand.getBounds().height
            - el.y - el.height + 1;
        startIndex = endIndex + 1;
        int dy = (expanded) ? groupHeight : -groupHeight;
        page.contentHeight += dy;

        // Elements up to fEl are skipped when shifting.
        if (adjustFocus && fEl != null) {
            int index
            = objects.indexOf(fEl);
            if (index > startIndex) {
                startIndex = index + 1;
            }
        }

        // Shifts go down to the page's lastElement, or to the end when it is unset.
        int last
        = page.lastElement == null ?
        objects.size() - 1 :
        objects.indexOf(page.lastElement);
        for (int k = startIndex; k <= last; k++) {
            Element e
            = (Element) objects.elementAt(k);
            e.y += dy;
            if (e.parts != null) {
                for (int z = 0; z < e.parts.length; z++) {
                    e.parts[z].y += dy;
                }
            }
        }

        // An expanded group whose attribute 157 is 0 is scrolled so its header is at the top.
        if (expanded && el.getIntAttribute((short) 157) == 0) {
            page.scrollY = -el.y;
        }

        // clampScroll keeps the scroll valid for the new contentHeight, and images that became
        // visible are requested.
        page.clampScroll();
        page.loadImages(sessionKey);
    }

    /**
     * Follows a link: fragments scroll the page, web schemes navigate with a Referer, and phone
     * and message schemes go to the view.
     */
    private void handleLink(String href, Element e) {
        if (e instanceof LinkElement) {
            Analytics.event("hotword");
        }

        String link = href;
        // Documents with flags 1 get field placeholders in the link filled from the page's named
        // fields.
        if (e.document.flags == 1) {
            link = FormPage.substitute(
            currentPage.fieldsByName, href.trim(), true);
        }

        if (link.length() <= 0) {
            return;
        }
        // "#..." stays on the page: the link is marked visited and the view scrolls to the anchor.
        if (link.startsWith("#")) {
            markVisited();
            handleAnchor(link);
            repaint();
            return;
        }

        String url = WebResources.resolveUrl(
        link, FormPage.urlOf(currentPage));
        // The scheme is read from the resolved URL; codes not handled here do nothing.
        int linkType = WebResources.schemeOf(url);
        switch (linkType) {
            case 9:
            case 5:
            case 1: {
                navigateTo(link, true);
                return;
            }
            case 2: {
                String num = "";
                if (ByteUtils.startsWith(href, "wtai://wp/mc;")) {
                    num
                    = href.substring("wtai://wp/mc;".length());
                } else if (ByteUtils.startsWith(href, "tel:")) {
                    num = href.substring(4);
                }
                view.dial(num);
                return;
            }
            // The address starts after the first four characters and ends at '?'; the body follows
            // "body=". For example, "sms:123?body=hi" gives "123" and "hi".
            case 6: {
                String address;
                String body = "";
                int index = url.indexOf("?");
                if (index > 0) {
                    address
                    = url.substring(4, index);
                    index
                    = url.indexOf("body=");
                    if (index > 0) {
                        body
                        = url.substring(index + 5, url.length());
                    }
                } else {
                    address
                    = url.substring(4);
                }
                view.sendSms(address, body);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the popup for select, placed where more space is: below it or above it. It has at most
     * 5 rows, each one font line high, and the selected option is the lowest visible row.
     */
    private void openSelect(SelectElement select) {
        setState(102);
        // Space below the select (limit) and above it (limiter), in screen pixels; size is the
        // larger.
        int limit = currentPage.viewHeight -
        (select.y + select.height + currentPage.scrollY);
        int limiter = select.y + currentPage.scrollY;
        boolean flag = (limit > limiter);
        int size = flag ? limit : limiter;

        Theme theme = Platform.theme();
        int length = select.options.size();
        // rowHeight is also used by handleSelectPointer to turn a touch y into a row.
        int height = AppState.getFont(this.currentPage.fontSize).getHeight()
            + theme.lineSpacing();
        select.rowHeight = height;
        // shrink the popup until it fits on the screen
        for (int popupHeight = height * length + 4; popupHeight > size && length > 0; length--, popupHeight = height * length + 4) {
        }

        // For example, with rows of 20, 8 options and 120 pixels of space, heights 164, 144 and
        // 124 are too tall, so 5 rows (104) remain; the cap of 5 changes nothing here.
        if (length > 5) {
            length = 5;
        }
        select.highlighted = select.selectedIndex;
        // For example, with 5 rows and selectedIndex 6, top is 2, so rows 2 to 6 are shown.
        select.top = select.highlighted - length + 1;
        if (select.top < 0) {
            select.top = 0;
        }
        select.visibleRows = (byte) length;

        state = 102;
        // pending copies the current choices so the popup can change them and commitSelect can
        // apply them.
        if (select.multiple) {
            int count = select.options.size();
            for (int i = 0; i < count; i++) {
                Object option = select.options.elementAt(i);
                if (option instanceof SelectOption) {
                    ((SelectOption) option).pending =
                    ((SelectOption) option).selected;
                }
            }
        }
        state = 102;
        repaint();
    }

    /**
     * With a select popup open, UP and DOWN move the highlight and scroll its window, and any
     * other key is left unconsumed. Without a popup, every key returns to normal state and
     * activates the focused element.
     */
    public final boolean handleKey(int action) {

        if (currentPage.isSelectOpen()) {
            boolean consumed = false;
            switch (action) {
                case DisplayCanvas.UP: {
                SelectElement select = (SelectElement) currentPage.focus;
                int size
                = select.options.size();
                // Moves up one option, or jumps to 0 when out of range; a TextItem at the new spot
                // is skipped by one more step.
                if (select.highlighted <= size - 1 && select.highlighted > 0) {
                    select.highlighted--;
                } else {
                    select.highlighted = 0;
                }

                if (select.options.elementAt(select.highlighted) instanceof TextItem) {
                    if (select.highlighted <= size - 1 && select.highlighted > 0) {
                        select.highlighted--;
                    } else {
                        select.highlighted = 0;
                    }
                }

                // Rows visible: the popup's row count, or fewer when there are fewer options.
                int scrollHeight
                = (size > select.visibleRows)
                    ? select.visibleRows : size;

                // previousTop below 0 means the window has not been placed, so it is centred on
                // the highlight and clamped to the list.
                if (select.previousTop < 0) {
                    select.top = select.highlighted - (scrollHeight / 2);
                    if (select.top < 0) {
                        select.top = 0;
                    } else if (select.top + scrollHeight > size) {
                        select.top = size - scrollHeight;
                    }
                } else if (select.previousTop > select.highlighted) {
                    // Keeps the highlight inside the window. For example, with 5 rows and top 3,
                    // moving up to option 2 sets top 2; moving down to option 8 sets top 4.
                    select.top = select.highlighted;
                } else if (select.previousTop <= select.highlighted - scrollHeight) {
                    select.top = select.highlighted - scrollHeight + 1;
                } else {
                    select.top = select.previousTop;
                }

                // Stored so the next key press scrolls from here.
                select.previousTop = select.top;

                consumed = true;
                repaint();
                break;
                }
                // Same as UP, moving towards the last option.
                case DisplayCanvas.DOWN: {
                SelectElement select = (SelectElement) currentPage.focus;
                if (select.highlighted < select.options.size() - 1 && select.highlighted >= 0) {
                    select.highlighted++;
                } else {
                    select.highlighted = (byte) (select.options.size() - 1);
                }

                if (select.options.elementAt(select.highlighted) instanceof TextItem) {
                    if (select.highlighted < select.options.size() - 1 && select.highlighted >= 0) {
                        select.highlighted++;
                    } else {
                        select.highlighted = (byte) (select.options.size() - 1);
                    }
                }

                int scrollHeight
                = (select.options.size() > select.visibleRows)
                ? select.visibleRows : select.options.size();

                if (select.previousTop < 0) {
                    select.top = select.highlighted - (scrollHeight / 2);
                    if (select.top < 0) {
                        select.top = 0;
                    } else if (select.top + scrollHeight > select.options.size()) {
                        select.top = select.options.size() - scrollHeight;
                    }
                } else if (select.previousTop > select.highlighted) {
                    select.top = select.highlighted;
                } else if (select.previousTop <= select.highlighted - scrollHeight) {
                    select.top = select.highlighted - scrollHeight + 1;
                } else {
                    select.top = select.previousTop;
                }

                select.previousTop = select.top;

                consumed = true;
                repaint();
                break;
                }
                default:
                    break;
            }
            return consumed;
        } else {
            // Without a popup, the key activates the focus as a submit.
            this.setState(101);
            this.activate(true);
            return true;
        }
    }

    // Lets the view handle a login when both login fields are filled in.
    private boolean validateCredentials() {
        // Returns true only when both fields hold text and the view's login accepted them.
        boolean intercepted = false;
        InputElement[] inputs
            = currentPage.loginFields();
        if (inputs[0] != null && inputs[0].value != null
            && inputs[0].value.length() > 0
            && inputs[1] != null && inputs[1].value != null
            && inputs[1].value.length() > 0) {
            intercepted = view.login(inputs[0].value, inputs[1].value);
        }
        return intercepted;
    }

    /**
     * Sends a script event for node screenElement to the shown page's URL. Changed field values go
     * along: each field's script id (attribute 199) goes in req.sizes, and its value bytes in
     * req.chunks at the same index.
     */
    private void submitBroker(int screenElement, byte ev, boolean submit) {
        if (submit && validateCredentials()) {
            return;
        }
        HttpRequest req = new HttpRequest(currentPage.url);
        if (screenElement != Integer.MIN_VALUE) {

            // These headers name the node and the event for the script request.
            req.putHeader("BrokerRequestType", "BrokerJSRequest");

            req.putHeader("iJSNode", "" + screenElement);
            req.putHeader("cJSEvent", String.valueOf(-73));

            Vector scriptIdList = new Vector();
            Vector valueList = new Vector();

            for (int i = 0; i < currentPage.page.outBuffer.size(); i++) {
                Element el = (Element)
                currentPage.page.outBuffer.elementAt(i);
                int id;
                if ((el instanceof InputElement
                    || el instanceof SelectElement)
                    && (id = el.getIntAttribute((short) 199)) != Integer.MIN_VALUE) {

                    Integer f_id = new Integer(id);
                    try {
                        if (el instanceof InputElement) {
                            InputElement input = (InputElement) el;
                            // Text-like inputs are sent only when their value differs from the
                            // initial value in attribute 160.
                            if (input.inputType != 4 && input.inputType != 3) {
                                if (!input.value.equals(el.getAttribute((short) 160))) {
                                    valueList.addElement(input.value.getBytes("UTF-8"));
                                    scriptIdList.addElement(f_id);
                                }
                            } else {
                                // Checkboxes and radios are sent as "1" or "0" only when their
                                // checked state differs from the initial one in attribute 83
                                // ("true" or "checked", any case).
                                String checked =
                                input.getAttribute((short) 83);
                                boolean checked_bool =
                                checked != null && checked.length() != 0
                                        && (checked.equalsIgnoreCase("true")
                                        || checked.equalsIgnoreCase("checked"));
                                if (input.checked && !checked_bool) {
                                    valueList.addElement(("1").getBytes());
                                    scriptIdList.addElement(f_id);
                                } else if (!input.checked && checked_bool) {
                                    valueList.addElement(("0").getBytes());
                                    scriptIdList.addElement(f_id);
                                }
                            }
                        } else if (el instanceof SelectElement) {
                            SelectElement select = (SelectElement) el;
                            // A select is sent when its index differs from initialIndex, as the
                            // index in decimal.
                            if (select.initialIndex != select.selectedIndex) {
                                byte[] selected = String.valueOf(select.selectedIndex).getBytes("UTF-8");
                                valueList.addElement(selected);
                                scriptIdList.addElement(f_id);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            req.sizes = new int[scriptIdList.size()];
            req.chunks = new byte[scriptIdList.size()][];
            for (int idx = 0; idx < scriptIdList.size(); idx++) {
                req.sizes[idx] =
                ((Integer) scriptIdList.elementAt(idx)).intValue();
                req.chunks[idx] =
                (byte[]) valueList.elementAt(idx);
            }
            // The body is the hash of the id list, written as decimal text.
            req.body = String.valueOf(scriptIdList.hashCode()).getBytes();
        }
        req.putHeader("Referer", FormPage.urlOf(currentPage));
        loadRequest(req);
    }

    /**
     * Submits the form of button: multipart POST when the form asks for multipart/form-data,
     * otherwise an encoded query sent as a POST body or appended to a GET URL.
     */
    private void submitForm(InputElement button, boolean submit) {
        if (submit && validateCredentials()) {
            return;
        }

        FormAction form = button.form;
        if (form == null) {
            return;
        }
        boolean isPost = form.method == 0;
        HttpRequest req;

        if (isPost && button.form.enctype != null
                && button.form.enctype.equals("multipart/form-data")) {
            // The error prefix text is built first so each failure branch appends its own reason.
            StringBuffer error
            = new StringBuffer(ResourceText.get("qtj_ibg_form_error"));
            ByteArrayOutputStream barray = new ByteArrayOutputStream();
            String action = form.value;
            String target;
            if (action != null && action.length() != 0) {
                target = WebResources.resolveUrl(action, currentPage.url);
            } else {
                target = currentPage.url;
            }
            req = new HttpRequest(target);
            int result
            = form.writeMultipart(req, barray, button);
            // writeMultipart's result: 1 sends the body, 4 alerts and still sends it, 2, 3 and 5
            // show an error and stop. Any other value sends the request as written, without the
            // body.
            switch (result) {
                case 1:
                    break;
                case 2:
                    view.showWarning(error.append(ResourceText.get("qtj_ibg_file_more_than_nk")).toString());
                    return;
                case 3:
                    view.showError(error.append(ResourceText.get("qtj_ibg_file_read_exception")).toString());
                    return;
                case 4:
                    view.showAlert(
                    ResourceText.get("qtj_upload_file_lagger_than_1m"), false);
                    break;
                case 5:
                    view.showError(error.append(ResourceText.get("qtj_ibg_exception")).toString());
                    return;
                default:
                    req.putHeader("Referer", FormPage.urlOf(currentPage));
                    loadRequest(req);
                    return;
            }
            byte[] body = barray.toByteArray();
            try {
                barray.close();
            } catch (IOException ioe) {
            }
            req.method = "POST";
            // The boundary header value drops the first two characters of form.boundary.
            req.putHeader("Content-Type",
                        "multipart/form-data; boundary=" +
                        form.boundary.substring(2));
            req.putHeader("Cache-Control", "no-cache");
            req.body = body;
        } else {
            // The page's charset is passed to buildQuery for encoding the query.
            String data
                = currentPage.charset;
            String qs = button.form.buildQuery(button, data);
            String path;
            String action = button.form.value;
            if (action != null && action.length() != 0) {
                path = WebResources.resolveUrl(action, currentPage.url);
            } else {
                path = currentPage.url;
            }

            if (isPost) {
                req = new HttpRequest(path);
                req.method = "POST";
                req.body = ByteUtils.toUtf8Bytes(qs);
            } else {
                if (qs != null
                    && qs.length() != 0) {
                    // A '#fragment' after the last '/' is kept aside and put back after the query.
                    int hash = path.lastIndexOf('#');
                    int slash = path.lastIndexOf('/');
                    String anchor = "";
                    if (hash > 0
                        && hash > slash) {
                        anchor = path.substring(hash);
                        path = path.substring(0, hash);
                    }
                    if (path.indexOf('?') < 0) {
                        if (slash < 7) {
                            path = path + '/';
                        }
                        path = path + '?' + qs;
                    } else {
                        if (path.charAt(path.length() - 1)
                            != '&') {
                            path = path + '&';
                        }
                        path = path + qs;
                    }
                    path = path + anchor;
                }
                req = new HttpRequest(path);
                req.method = "GET";
            }
        }
        req.putHeader("Referer", FormPage.urlOf(currentPage));
        loadRequest(req);
    }

    /**
     * Stores text from the editor in the focused input and returns to normal state.
     */
    public final void setFieldText(String str) {
        if (currentPage != null) {
            if (currentPage.focus instanceof InputElement) {
                InputElement current
                    = (InputElement) currentPage.focus;
                current.value = str;
            }
        }
        setState(101);

        invalidatePage();
    }

    /**
     * Starts editing the focused input. A format containing 'n' (any case) gives a digit limit
     * and, for inputType 0 or 1, inline editing through onKey. Other inputs use the view's editor,
     * input panel or file selector.
     */
    public final void handleInput() {

        InputElement input = (InputElement) currentPage.focus;

        int a = -1;
        if (input.format != null) {
            a = input.format.toLowerCase().indexOf('n');
        }

        // The prefix before 'n' is the limit: for example "4N" gives 4, and "*" gives 1024. A
        // positive maxlength (attribute 123) takes its place.
        if (a != -1 && !suppressNext) {
            String limit = input.format.substring(0, a);
            if (limit.equals("*")) {
                maxInputLength = 1024;
            } else {
                try {
                    maxInputLength = Integer.parseInt(limit);
                } catch (Exception xxx) {
                    maxInputLength = 1;
                }
            }
            int l = input.getIntAttribute((short) 123);
            if (l == Integer.MIN_VALUE || l <= 0) {
                l = maxInputLength;
            }
            if (l > 0) {
                maxInputLength = l;
            }

            // Only types 0 and 1 edit inline; any input with an 'n' format leaves here.
            if (input.inputType == 0 ||
                input.inputType == 1) {
                input.editing = true;
                setState(103);

                if (input.value == null) {
                    input.value = "";
                }
                input.caret = input.value.length();

                repaint();
            }
            return;
        }
        // Reached for non-numeric formats, or when a tap set suppressNext.
        suppressNext = false;
        boolean password = false;
        String value = input.value;

        switch (input.inputType) {
            // A password field that is the page's stored password field (passwordIndex) opens
            // empty.
            case 1:
                password = true;
                if (currentPage.passwordIndex >= 0
                        && currentPage.page.outBuffer.indexOf(input) == currentPage.passwordIndex) {
                    value = "";
                }
                // fall through
            case 0:
            case 12: {
                if (value == null) {
                    value = "";
                }
                // maxlength defaults to 1024 when absent or not positive.
                int maxlength = input.getIntAttribute((short) 123);
                if (maxlength == Integer.MIN_VALUE || maxlength <= 0) {
                    maxlength = 1024;
                }
                view.editText("", value, password,
                    input.format, maxlength);
                break;
            }
            // Type 10 opens the view's input panel; type 11 opens its file selector.
            case 10:
                Analytics.event("InputP");
                view.openInputPanel();
                return;
            case 11:
                view.openFileSelector();
                return;
            default:
                break;
        }
    }

    /**
     * null when no page or no focus.
     */
    public final ElementInfo getCurrentCursor() {
        if (currentPage != null && currentPage.focus != null) {
            return ElementInfo.create(currentPage, currentPage.focus);
        }
        return null;
    }

    /**
     * Describes the element nextFocusable returns, or null when there is none.
     */
    public final ElementInfo getPrevElementInfo() {
        ElementInfo res
        = null;
        if (currentPage != null) {
            Element e = currentPage.nextFocusable();
            if (e != null) {
                res = ElementInfo.create(currentPage, e);
            }
        }

        return res;
    }

    /**
     * Describes the element previousFocusable returns, or null when there is none.
     */
    public final ElementInfo getNextElementInfo() {
        ElementInfo res
        = null;
        if (currentPage != null) {
            Element e = currentPage.previousFocusable();
            if (e != null) {
                res = ElementInfo.create(currentPage, e);
            }
        }

        return res;
    }

    /**
     * Activates only in normal state (101); returns whether it did.
     */
    public final boolean activateCurrent() {
        boolean activated = false;
        if (currentPage != null) {
            if (state == 101) {
                this.activate(true);
                activated = true;
            }
        }
        return activated;
    }

    /**
     * Deletes the character before the caret. For example, "1234" with the caret at 2 becomes
     * "134" with the caret at 1. A caret at 0 deletes nothing.
     */
    public final void deleteChar() {
        if (currentPage.focus instanceof InputElement) {
            InputElement input = (InputElement) currentPage.focus;
            if (input.value.length() > 0) {
                if (input.caret < input.value.length()
                        && input.caret > 0) {
                    input.value = input.value.substring(0, input.caret - 1)
                            + input.value.substring(input.caret, input.value
                                    .length());
                    input.caret--;
                } else if (input.caret == input.value.length()) {
                    input.value = input.value.substring(0, input.value
                            .length() - 1);
                    input.caret--;
                }
            }
        }
        repaint();
    }

    /**
     * Ends inline editing; the value is kept.
     */
    public final void clearField() {

        if (currentPage.focus instanceof InputElement) {
            InputElement current
                = (InputElement) currentPage.focus;
            setState(101);
            current.editing = false;
            invalidatePage();
        }
    }

    /**
     * Digits go in at the caret up to maxInputLength. LEFT and RIGHT move the caret. UP and DOWN
     * leave editing and move the focus.
     */
    public final boolean onKey(int keyCode, int action) {
        // A focus that is not an input is activated instead, and false is returned.
        if (!(currentPage.focus instanceof InputElement)) {
            setState(101);
            activate(true);
            return false;
        }

        InputElement current
            = (InputElement) currentPage.focus;

        if (current.value == null) {
            current.value = "";
        }

        // Digits are added only below maxInputLength; the caret moves past the new digit.
        if ((keyCode >= '0') && (keyCode <= '9')) {
            if (current.value.length() < maxInputLength) {
                if (current.caret == current.value.length()) {
                    // keyCode - '0' is an int, so the concatenation adds the digit itself; for
                    // example, key '7' appends "7".
                    current.value = current.value + (keyCode - '0');
                } else {
                    current.value = current.value.substring(0,
                        current.caret)
                        + (keyCode - '0')
                        + current.value.substring(current.caret);
                }
                current.caret++;
            }
            repaint();
        } else if (action == DisplayCanvas.LEFT) {
            if (current.caret > 0) {
                current.caret--;
            }
            repaint();
        } else if (action == DisplayCanvas.RIGHT) {
            if (current.caret < current.value.length()) {
                current.caret++;
            }
            repaint();
        } else if (action == DisplayCanvas.UP || action == DisplayCanvas.DOWN) {
            // Editing ends and the focus steps up or down.
            setState(101);
            current.editing = false;
            if (action == DisplayCanvas.UP) {
                currentPage.focusPrevious();
            } else {
                currentPage.focusNext();
            }
            invalidatePage();
        }
        return true;
    }

    /**
     * With a multiple select open, flips the highlighted option's pending mark. A single select
     * closes its popup with the selection unchanged.
     */
    public final void toggleCheck() {
        if (currentPage.isSelectOpen()) {
            SelectElement select = (SelectElement) currentPage.focus;
            if (select.multiple) {
                if (select.highlighted >= 0) {
                    SelectOption option
                    = (SelectOption) select.options.elementAt(select.highlighted);
                    option.pending = !option.pending;
                }
            } else {
                select.highlighted = select.selectedIndex;
                setState(101);
            }
            repaint();
        }
    }

    /**
     * In a multiple select, flips the highlighted option and applies all choices. In a single
     * select, the highlighted option becomes the selection, and a script node or href on it is
     * acted on.
     */
    public final void selectOption() {
        if (currentPage.isSelectOpen()) {
            SelectElement select = (SelectElement) currentPage.focus;
            if (select.multiple) {
                if (select.highlighted >= 0) {
                    SelectOption opt
                    = (SelectOption) select.options.elementAt(select.highlighted);
                    opt.pending = !opt.pending;
                }
                commitSelect();
                return;
            } else {
                // highlighted -1 records that the popup has no highlight left.
                if (select.highlighted >= 0 && select.highlighted != select.selectedIndex) {
                    select.selectedIndex = select.highlighted;
                    select.highlighted = -1;
                }
                if (select.selectedIndex < select.options.size() && select.selectedIndex >= 0) {
                    SelectOption opt
                    = (SelectOption) select.options.elementAt(select.selectedIndex);
                    // The script runs only when the choice differs from the page's initial one;
                    // otherwise the option's href is followed.
                    if (opt.scriptNode != 0 && select.selectedIndex != select.initialIndex) {
                        submitBroker(opt.scriptNode, (byte) -73, false);
                    } else if (opt.href != null) {
                        navigateTo(opt.href.trim(), true);
                    }
                }
            }
        }

        setState(101);
        invalidatePage();
    }

    /**
     * Closes a multiple select's popup: the ticked options (pending) become its choice.
     */
    public final void commitSelect() {
        if (currentPage.isSelectOpen()) {
            Vector options = ((SelectElement) currentPage.focus).options;
            for (int i = 0; i < options.size(); i++) {
                if (options.elementAt(i) instanceof SelectOption) {
                    SelectOption marked = (SelectOption) options.elementAt(i);
                    marked.selected = marked.pending;
                }
            }
        }
        setState(101);
        invalidatePage();
    }

    /**
     * Asks the view for a full repaint.
     */
    private void repaint() {
        view.repaint();
    }

    /**
     * All text of the shown page, from the start of element 0 to the end of the last element.
     */
    public final String getLastText() {
        String text = null;
        if ((currentPage != null) && (currentPage.page != null)) {
            FormPage page = currentPage;
            int last = page.page.outBuffer.size() - 1;
            Element e = (Element) page.page.outBuffer.elementAt(last);
            int lastPart = e.parts
            == null ? 0 : e.parts.length - 1;
            text = page.textBetween(page.page, 0, 0, 0, last, lastPart, -1);
        }
        return text;
    }

    public final boolean hasPage() {
        if ((currentPage != null) && (currentPage.page != null)) {
            return true;
        }
        return false;
    }

    /**
     * The address as requested (requestUrl), which can differ from getPageUrl's after a redirect.
     */
    public final String getPageName() {
        String name = null;
        if (currentPage != null) {
            name = currentPage.requestUrl;
        }
        return name;
    }

    /**
     * The page's title (the XHTML title or the WML card title), the name a saved page takes; ""
     * when it has none. getPageName is the address as requested.
     */
    public final String getPageTitle() {
        if (currentPage != null && currentPage.page != null) {
            ElementList list = currentPage.page.outBuffer;
            for (int i = 0; i < list.size(); i++) {
                String title = ((Element) list.elementAt(i)).getAttribute((short) 156);
                if (title != null && title.length() > 0) {
                    return title;
                }
            }
        }
        return "";
    }

    /**
     * url is set from the entry's baseUrl by beginEntry, so it can differ from getPageName's
     * address.
     */
    public final String getPageUrl() {
        String url = null;
        if (currentPage != null) {
            url = currentPage.url;
        }
        return url;
    }

    /** The address of the page asked for last: the one loading, else the one shown. */
    public final String getEntryUrl() {
        return currentEntry == null ? null : currentEntry.url;
    }

    /**
     * Returns the shown page's baseUrl field.
     */
    public final String getPageReferer() {
        String referer = null;
        if (currentPage != null) {
            referer = currentPage.baseUrl;
        }
        return referer;
    }

    /**
     * For text, password and type-12 inputs returns the value, or "" when empty; null for any
     * other focus.
     */
    public final String getInputValue() {
        String input = null;
        if (currentPage.focus instanceof InputElement) {
            InputElement current
                = (InputElement) currentPage.focus;

            if (current.inputType == 0
                || current.inputType == 12
                || current.inputType == 1) {

                if (current.value != null && current.value.length() > 0) {
                    input = current.value;
                } else {
                    input = "";
                }
            }
        }

        return input;
    }

    /**
     * Records the focused link's target (attribute 110) in the page's lookup table and redraws the
     * link.
     */
    public final void markVisited() {
        if (currentPage == null) {
            return;
        }

        if (currentPage.focus == null) {
            return;
        }

        Element focus = currentPage.focus;
        // Only elements whose attribute 12 is 2 are recorded.
        if ((short) focus.getIntAttribute((short) 12) == 2) {
            if (currentPage.lookup == null) {
                currentPage.lookup = new Hashtable();
            }
            currentPage.lookup.put(focus.getAttribute((short) 110), Boolean.TRUE);

            // The bounds are moved to screen y and trimmed by 3 pixels before the renderer
            // invalidates them.
            Rect b = focus.getBounds();
            b.y += currentPage.scrollY;
            b.height -= 3;
            Platform.renderer().invalidate(b);

            repaintElement(focus);
        }
    }

    /**
     * Sets suppressAlerts, so the next startLoad asks the view to confirm its URL instead of
     * loading it.
     */
    public final void repaintPending(boolean pending) {
        suppressAlerts = true;
    }

    /**
     * Puts contents into the focused input and returns setValue's result. Empty text for the
     * stored password field is refused and returns false.
     */
    public final boolean setFieldsAndSubmit(String contents) {
        if (currentPage == null || currentPage.focus == null) {
            return false;
        }
        if ((contents.length() == 0) &&
            currentPage.passwordIndex >= 0 && currentPage.page.outBuffer.indexOf(currentPage.focus)
        == currentPage.passwordIndex) {
            return false;
        }
        boolean submit = false;
        if (currentPage.focus instanceof InputElement) {
            InputElement current
                = (InputElement) currentPage.focus;
            submit = current.setValue(contents);
            invalidatePage();
        }
        return submit;
    }

    /**
     * Shows bytes as the home page; when the home page is on screen they stand in for it, in its
     * history entry.
     */
    public final void restoreDoc(byte[] bytes) {
        if (currentEntry != null && "homepage".equals(WebResources.getHost(currentEntry.baseUrl))) {
            navigating = true;
            beginEntry(currentEntry);
        } else {
            prepareRequest(new HttpRequest("appscheme://homepage/"));
        }
        loader.enqueueData(sessionKey, bytes, false);
    }

    /** Keeps bytes in the page cache as the home page that Back and Reload show. */
    public final void keepHome(byte[] bytes) {
        // The loader stores the bytes for this session.
        loader.keepHome(sessionKey, bytes);
    }

    /**
     * Re-parses the current entry's received bytes as a new page under a new entry with an empty
     * URL.
     */
    public final void reloadCurrentBytes() {
        // The bytes are read before prepareRequest, which replaces currentEntry with the new
        // entry.
        byte[] bytes = currentEntry.attachment.data;
        prepareRequest(new HttpRequest(""));
        // A stored payload makes openEntry re-parse it from memory when this entry is opened
        // again.
        currentEntry.payload = bytes;
        loader.loadBuffer(sessionKey, bytes, currentPage.fontSize, false);
    }

    /**
     * Sends req as a new navigation with no history step of its own; a null req is ignored.
     */
    private void loadRequestDirect(String key, HttpRequest req) {
        if (req == null) {
            return;
        }
        navMode = 0;
        loader.send(key, req);
    }

    /**
     * Makes a blank pendingPage tied to entry and sized to the usable viewport. The loader's data
     * for the entry fills it.
     */
    private void beginEntry(HistoryEntry entry) {
        if (entry != null) {
            pendingPage = new FormPage(sessionKey);
            pendingPage.entry
                = entry;
            pendingPage.requestUrl = entry.url;
            pendingPage.url = entry.baseUrl;
            pendingPage.viewWidth = width;
            pendingPage.viewHeight = height - bottomInset;
        }
    }

    /**
     * Shows a page reloaded from history once its last chunk arrives. It is ignored unless entry
     * is still the current entry and pendingPage still belongs to its base URL, so late results of
     * an abandoned load change nothing.
     */
    private void finishEntry(HistoryEntry entry) {
        if (entry == null) {
            return;
        }

        if (currentEntry != entry) {
            return;
        }
        if (pendingPage == null) {
            return;
        }
        FormPage page = pendingPage;
        if (!(page.url.equals(entry.baseUrl))) {
            return;
        }
        // Puts the entry's saved scroll and form values into the page before it is shown.
        entry.writeTo(pendingPage);
        pendingPage.attach(sessionKey);
        // The page's next page is preloaded only on this session's host.
        if (loader.isSameHost(sessionKey, entry.nextUrl)) {
            pendingPage.preload(entry.nextUrl);
        }
        notifyEntry(entry);

        // Swaps pages without commitPage, so the outgoing page's state is not saved to
        // previousEntry here (stopped keeps a paint's commitPage off until the swap); the
        // hot-item block restarts as on a commit. The entry's focus position counts the block the
        // page was left with, so the focus is given once the timer's update, run here at once,
        // has laid that block in again from where it started.
        pendingPage.focus = null;
        showPending();
        stopped = false;
        GlobalGeom.hotIndex = pendingPage.hotStart;
        AlarmTask task = new AlarmTask(0, (byte) 1, 0, 0, 0, this);
        task.sessionKey = "1";
        onTimer(0, task);
    }

    /**
     * Forgets a finished or failed history load; the table is dropped when empty.
     */
    private void removePending(String id) {
        if (pendingDocs == null || id == null) {
            return;
        }
        pendingDocs.remove(id);
        if (pendingDocs.size() == 0) {
            pendingDocs = null;
        }
    }

    /**
     * Loader events with string lists. 518 marks the pending page complete, 801 gives the page's
     * next-page URL; other events, and 518 itself, go on to the view.
     */
    public final void notifyList(int event, Vector items) {
        synchronized (lockObject()) {
            switch (event) {
                // 518 carries the URL that finished. It applies only when that URL is the current
                // entry's base URL, or there is no current entry, and a page is still incomplete.
                case 518: {
                    if (items == null || items.size() <= 0) {
                        throw new NullPointerException(
                            "stateChange null parameter Exception!");
                    }
                    String id
                    = (String) items.elementAt(0);
                    if (currentEntry != null && !currentEntry.baseUrl.equals(id)
                            || pendingPage == null || pendingPage.complete) {
                        break;
                    }
                    pendingPage.complete
                    = true;
                    invalidatePage();
                    break;
                }
                // 801 preloads the next page and returns without telling the view.
                case 801:
                    pendingPage.nextUrl
                    = (String) items.elementAt(0);
                    pendingPage.preload(pendingPage.nextUrl);
                    pendingPage.dirty = true;
                    Widgets.signal((byte) 20, 1);
                    repaint();
                    return;
                default:
                    break;
            }
        }
        view.onStateChange(event, items);
    }

    /**
     * Loader errors and stops. 5006 undoes the pending navigation's history move. An id belonging
     * to a history reload drops that entry. An id matching the download ends it quietly;
     * everything else goes to the view.
     */
    public final void notifyString(int event, String id, String data) {
        // Same undo as commitNavigation, but a new load's entry is removed without the navigating
        // and canGoBack checks.
        if (event == 5006) {
            if (navMode == 0) {
                removeEntry(currentEntry());
            } else if (navMode == 1) {
                historyIndex++;
            } else if (navMode == 2) {
                historyIndex--;
            }
            currentEntry = currentEntry();
            pendingPage = null;
        } else if (pendingDocs != null
                && id != null) {
            // A failed history reload removes its entry and clears stopped so paint may commit
            // pages again.
            HistoryEntry entry
            = (HistoryEntry)
            pendingDocs.get(id);
            if (entry != null) {
                this.stopped = false;
                removeEntry(entry);
                removePending(id);
            }
        }
        // The download failed or stopped: it is discarded (code 2) and finishUpload tells the
        // view, so no error is shown here.
        if (pendingRequest != null && pendingRequest.key.equals(id)) {
            finishUpload(2, true);
            return;
        }
        view.onLoadError(event, data);
    }

    /**
     * Loader events carrying objects, handled under the navigation lock: 101 an image key, 102 a
     * download chunk, 104 page data for the pending page, 105 the skin request's answer.
     */
    public final void notifyObject(int event, String id, Object data) {
        synchronized (lockObject()) {
            switch (event) {
                // The image under this key is removed from the page's table. A visible element of
                // type 36 that names the key (attribute 148) repaints the page.
                case 101: {
                    String key = (String) data;
                    if (key != null) {
                        currentPage.images.remove(key);

                        // Repaint if a visible element uses this timer.
                        int size = currentPage.items.size();
                        for (int i = 0; i < size; i++) {
                            Element el
                                = (Element)
                                currentPage.items.elementAt(i);
                            if (el.type == 36 && key.equals(el.getAttribute((short) 148))
                                    && el.y + el.height > -currentPage.scrollY
                                    && el.y < -currentPage.scrollY + currentPage.viewHeight) {
                                invalidatePage();
                                break;
                            }
                        }
                    }
                    break;
                }
                // d is the download's result: -1 more chunks to come, 0 complete, 1 too little
                // free space, 2 no output stream, 3 an exception.
                case 102: {
                    int d = -1;
                    String url = null;
                    try {
                        Response resp = (Response) data;
                        url = resp.url;
                        // Chunks are written only for the download in progress: a cache key is
                        // set, the request is not aborted and the response URL matches its key.
                        if (cacheKey != null && cacheKey.length() != 0 && pendingRequest != null
                                && !pendingRequest.aborted && pendingRequest.key.equals(url)) {
                            synchronized (lock) {
                                if (cacheId < 0) {
                                    // The file is opened on the first chunk; cacheId -1 means none
                                    // is open yet.
                                    cacheId = FileOps.open(cacheKey, "");
                                    cacheStream = FileOps.output(cacheId);
                                }
                                byte[] content = resp.content;
                                if (content != null && content.length > 0) {
                                    long available = FileOps.available(cacheId);
                                    // Space is checked before each write; below
                                    // GlobalConfig.minFreeSpace the download ends with code 1.
                                    if (available >= 0L && available < GlobalConfig.minFreeSpace) {
                                        d = 1;
                                    } else if (cacheStream != null) {
                                        cacheStream.write(content);
                                        cacheStream.flush();
                                    } else {
                                        d = 2;
                                    }
                                }
                                // The last chunk with no earlier problem sets d to 0 so
                                // finishUpload commits the file.
                                if (resp.complete && d == -1) {
                                    d = 0;
                                }
                            }
                        }
                    } catch (Exception se) {
                        d = 3;
                    } finally {
                        // Runs even after an exception. With d at -1, finishUpload does nothing,
                        // so a middle chunk leaves the download open.
                        boolean isDirect = false;
                        if (pendingRequest != null && url != null
                                && url.equals(pendingRequest.key)) {
                            isDirect = true;
                        }
                        finishUpload(d, isDirect);
                    }
                    break;
                }
                // Data for the page being built; it goes to currentEntry.
                case 104:
                    if (pendingPage != null) {
                        Response response = (Response) data;
                        applyFetched(pendingPage, response, currentEntry, id);
                    }
                    break;
                // The skin action's answer: its last chunk installs the skin.
                case 105:
                    if (lastRequest != null && ((Response) data).complete) {
                        FontCache.install(FontCache.skinIdOf(lastRequest.url));
                        lastRequest = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends the download with result d: the file is committed on 0 and discarded otherwise. The
     * request is aborted and its history entry dropped. With isDirect the view is told the file
     * name. A negative d, or no download at all, does nothing.
     */
    private void finishUpload(int d, boolean isDirect) {
        if ((cacheId < 0) && (pendingRequest == null) || d < 0) {
            return;
        }

        synchronized (lock) {
            if (d == 0) {
                FileOps.commit(cacheId);
            } else {
                FileOps.discard(cacheId);
            }
            cacheId = -1;
            // A download's URL does not stay in history: the entry made for it is removed when it
            // is the current one.
            if (pendingRequest != null) {
                String url = currentEntry != null ? currentEntry.baseUrl : null;
                if (pendingRequest.baseUrl.equals(url)) {
                    removeEntry(currentEntry);
                }
                pendingRequest.abort();
                pendingRequest = null;
            }

            // The name is the part of cacheKey after the last '/'; for example, "dir/a.txt" gives
            // "a.txt".
            if (isDirect) {
                String name = cacheKey;
                int slash = cacheKey.lastIndexOf('/');
                if (slash >= 0) {
                    name = cacheKey.substring(slash + 1);
                }
                // pendingRequest is already null, so notifyString passes event 5009 to the view's
                // load-error handler.
                notifyString(5009, null, "");
                view.onDownloadFinished(d, name);
            }
        }
    }

    /**
     * Loader callback with page data for the pending page and current entry.
     */
    public final void onFetched(Response response) {
        applyFetched(pendingPage, response, currentEntry, null);
    }

    /**
     * Adds a chunk of parsed page data to page. A history reload is finished on its last chunk. A
     * new load updates its entry from the response and collapses groups that start closed. A null
     * response or document throws.
     */
    private void applyFetched(FormPage page, Response response, HistoryEntry ent, String id) {

        if ((response == null) || (response.page == null)) {
            throw new NullPointerException(
            "handle a null HTMLDocument or null root Exception!");
        }

        String oldURL = ent.url;
        String newURL = response.finalUrl;
        // The load ended at another URL, for example a POST redirected elsewhere, so the body is
        // dropped and a reload will not post it again.
        if (oldURL != null && !oldURL.equalsIgnoreCase(newURL)) {
            ent.body = null;
        }

        boolean last = response.complete;
        // The old last element marks where this chunk's elements begin, for toggleGroup and the
        // repaint test below.
        Element lastElement = page.lastElement;
        page.applyResponse(response);

        // A history reload keeps the entry as saved and is shown by finishEntry.
        if (stopped) {
            if (last) {
                finishEntry(ent);
                removePending(id);
            }
        } else {
            ent.baseUrl = newURL;
            ent.modified = false;
            ent.attachment = response.info;
            notifyEntry(ent);
            page.attach(sessionKey);
            // collapse groups that start closed
            for (int s = 0; s < page.items.size(); s++) {
                // Groups (type 50) whose attribute 202 is false are collapsed; toggleGroup leaves
                // elements up to lastElement in place.
                Element el = (Element) page.items.elementAt(s);
                if (el.type == 50 && !el.boolAttr((short) 202)) {
                    toggleGroup(el, lastElement, page, false);
                }
            }
        }
        // page.complete follows this chunk, so only the last chunk marks the page complete.
        page.complete = last;
        if (page.hasFocus) {
            view.onStateChange(519, null);
        }
        // A repaint is needed only when the new content may be visible: on the first chunk, or
        // when the old last element ended above the screen's bottom.
        if (lastElement == null ||
            ((lastElement.getBounds().y
            + lastElement.getBounds().height + page.scrollY)
            < this.height)) {
            invalidatePage();
        }
    }

    /**
     * Passes the entry's response code and message to the view, or 0 and null without a response.
     * Internal hosts are skipped.
     */
    private void notifyEntry(HistoryEntry entry) {
        if (!(AppState.isInternalHost(WebResources.getHost(entry.baseUrl)))) {
            int code = 0;
            String message = null;
            if (entry.attachment != null) {
                code = entry.attachment.code;
                message = entry.attachment.message;
            }
            view.onPageInfo(code, message);
        }
    }

    /**
     * Routes a press (code 260) by state: page handling in states 101 and 103, popup handling in
     * 102. Always returns false.
     */
    public final boolean onPointerPressed(int x, int y) {
        switch (this.state) {
            case 101:
            case 103: {
                handlePointer(260, x, y);
                break;
            }
            case 102: {
                handleSelectPointer(260, x, y);
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Routes a drag (code 261) the same way as a press.
     */
    public final boolean onPointerDragged(int x, int y) {
        switch (this.state) {
            case 101:
            case 103: {
                handlePointer(261, x, y);
                break;
            }
            case 102: {
                handleSelectPointer(261, x, y);
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Redraws the area between the cursor spot rect ([x, y, height] from cursorRect) and the
     * cursor's current spot, then applies any scroll.
     */
    private void repaintRange(int[] rect, int scroll) {
        int x;
        int y;
        int width;
        int height;
        int[] cursorPos = currentPage.cursorRect(currentPage.cursorElement,
            currentPage.cursorPart, currentPage.cursorChar);
        // Same line: a box from the leftmost x minus 2, as wide as the move plus 4. For example, x
        // 40 and 52 give a box at 38, 16 wide.
        if (rect[1] == cursorPos[1]) {
            x = Math.min(rect[0], cursorPos[0]) - 2;
            y = rect[1];
            width = Math.abs(rect[0] - cursorPos[0]) + 4;
            height = rect[2];
        } else {
            // Different lines: a full-width band from the higher line down to the lower line's
            // bottom.
            x = 0;
            y = Math.min(rect[1], cursorPos[1]);
            width = this.width;
            height = Math.abs(rect[1] - cursorPos[1]) + rect[2];
        }

        if (width > 0 && height > 0) {
            Rect r = new Rect(x, y + currentPage.scrollY, width, height);
            Platform.renderer().invalidate(r);
            view.repaintArea(x, y + currentPage.scrollY, width, height);
        }
        // A nonzero scroll moves the renderer and shows the scroll bar.
        if (scroll != 0) {
            Platform.renderer().scroll(scroll);
            repaintPending = true;
        }

        repaint();
    }

    /**
     * Routes a release (code 262) the same way as a press.
     */
    public final boolean onPointerReleased(int x, int y) {
        switch (state) {
            case 101:
            case 103: {
                handlePointer(262, x, y);
                break;
            }
            case 102: {
                handleSelectPointer(262, x, y);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Pointer handling while a select popup is open. A press outside closes it. A press inside
     * highlights that row, except TextItem rows. A drag of at least one row scrolls the list. A
     * release without a drag on the highlighted row selects it.
     */
    private boolean handleSelectPointer(int type, int x, int y) {
        if (currentPage == null || currentPage.focus == null
                || !(currentPage.focus instanceof SelectElement)) {
            return false;
        }

        boolean handled = false;
        SelectElement select = (SelectElement) currentPage.focus;
        // The popup's bounds are in page coordinates, so scrollY is added before testing.
        if (260 == type) {
            Rect b = new Rect(select.popupBounds);
            b.y += currentPage.scrollY;
            if (!b.contains(x, y)) {
                select.highlighted = select.selectedIndex;
                invalidatePage();
                setState(101);
                handled = true;
            } else {
                // For example, a popup top at 100 with rowHeight 20 and a touch at 145 gives row
                // 2.
                int row = (y - b.y) / select.rowHeight;
                if (row < select.visibleRows && select.top + row < select.options.size()) {
                    select.highlighted = (byte)
                    (select.top + row);
                    // A TextItem row cannot be chosen; the highlight goes back to the selection
                    // and the press is reported handled.
                    if (select.options.elementAt(select.highlighted) instanceof TextItem) {
                        select.highlighted = select.selectedIndex;
                        return true;
                    }

                    lastTouchY = y;
                    repaint();
                }
            }
        } else if (261 == type) {
            // Scrolls by whole rows, keeping the window within the list.
            if (Math.abs(y - lastTouchY) >= select.rowHeight) {
                dragged = true;
                if (select.options.size() > select.visibleRows) {
                    // Dragging up (y smaller) gives a positive count and moves the window down the
                    // list.
                    int rows = (lastTouchY - y) / select.rowHeight;
                    select.top += rows;
                    if (select.top + select.visibleRows > select.options.size()) {
                        select.top = select.options.size() - select.visibleRows;
                    }
                    if (select.top < 0) {
                        select.top = 0;
                    }
                    lastTouchY = y;
                    repaint();
                }
            }
        } else if (262 == type) {
            // The release row is compared with the highlighted row's place in the window.
            int targetY = select.popupBounds.y;
            targetY += currentPage.scrollY;

            if (!dragged && ((y - targetY) / select.rowHeight ==
                (select.highlighted - select.top))) {
                selectOption();
            }
            lastTouchY = -1;
            dragged = false;
        }

        return handled;
    }

    /**
     * Page pointer handling: 260 press, 261 drag, 262 release. A press hits the scroll bar, the
     * text cursor or selection handles, or an element to focus. A drag moves the cursor or
     * scrolls. A tap activates the focus.
     */
    private boolean handlePointer(int type, int x, int y) {
        boolean handled = false;

        if (260 == type) {
            lastTouchY = y;
            touching = true;
            // Jump a page when the scroll bar is pressed outside its thumb.
            if (scrollThumb.contains(x, y)) {
                // Pages move only when no history load is running; the press is consumed either
                // way.
                if (!stopped) {
                    int oldY = currentPage.scrollY;
                    int offset = -currentPage.scrollY;
                    int total = currentPage.contentHeight;
                    Rect thumb = scrollThumb;
                    if (total > thumb.height) {
                        // The knob's length is proportional to the visible share, at least 14
                        // pixels. For example, a 300-pixel strip on 1200 pixels of content gives a
                        // knob of 75.
                        int knob = thumb.height * thumb.height / total;
                        if (knob < 14) {
                            knob = 14;
                        }
                        // Pressing above the knob pages up, below it pages down, one strip height
                        // at a time. For example, at offset 0 the knob starts at 0, so a press at
                        // y 200 pages down to offset 300.
                        int knobY = thumb.y + (thumb.height - knob) * offset / (total - thumb.height + 1);
                        if (y < knobY) {
                            offset -= thumb.height;
                            if (offset < 0) {
                                offset = 0;
                            }
                        } else if (y > knobY + knob) {
                            offset += thumb.height;
                            if (offset > total - thumb.height) {
                                offset = total - thumb.height;
                            }
                        }
                    }
                    currentPage.scrollY = -offset;
                    if (oldY != currentPage.scrollY) {
                        Platform.renderer().scroll(oldY - currentPage.scrollY);
                        repaint();
                    }
                }
                return true;
            }
            // cursorElement 0 or above means a text cursor is active, and the press only deals
            // with the cursor.
            if (currentPage.cursorElement >= 0) {
                // With no selection anchor, the cursor jumps to the press and later drags carry
                // it.
                if (currentPage.anchorChar < 0) {
                    linkPressed = true;
                    repaintRange(currentPage.cursorRect(currentPage.cursorElement,
                        currentPage.cursorPart, currentPage.cursorChar),
                        currentPage.moveCursorTo(x, y));
                } else {
                    int[] cursorRect = currentPage.cursorRect(
                        currentPage.cursorElement, currentPage.cursorPart, currentPage.cursorChar);
                    // Each handle is a box 31 pixels wide around the cursor spot, reaching 16
                    // pixels above and below it.
                    Rect cursorHandle = new Rect(cursorRect[0] - 15,
                               cursorRect[1] + currentPage.scrollY - 16, 31,
                               cursorRect[2] + 32);

                    if (cursorHandle.contains(x, y)) {
                        linkPressed = true;
                    } else {
                        int[] anchorRect =
                        currentPage.cursorRect(currentPage.anchorElement, currentPage.anchorPart,
                            currentPage.anchorChar);
                        Rect anchorHandle
                            = new Rect(anchorRect[0] - 15,
                                    anchorRect[1] + currentPage.scrollY - 16, 31,
                                    anchorRect[2] + 32);
                        // Grabbing the anchor handle swaps the ends, so the end being dragged is
                        // always the cursor.
                        if (anchorHandle.contains(x, y)) {
                            linkPressed = true;
                            currentPage.swapSelection();
                        }
                    }
                }
                return true;
            }

            // Focus the element under the pointer.
            FormPage page = currentPage;
            boolean hit;
            if (page.items != null && page.items.size() > 0) {
                // The press is turned into page coordinates and tested against each item, or each
                // part of a split item.
                int localX = x - page.scrollX;
                int localY = y - page.scrollY;
                Element target = null;
                for (int i = 0; i < page.items.size(); i++) {
                    Element el = (Element) page.items.elementAt(i);
                    boolean inside = false;
                    if (el.parts != null && el.parts.length != 0) {
                        for (int p = 0; p < el.parts.length; p++) {
                            Element part = el.parts[p];
                            if (new Rect(part.x, part.y, part.width, part.height).contains(localX, localY)) {
                                inside = true;
                                break;
                            }
                        }
                    } else {
                        inside = new Rect(el.x, el.y, el.width, el.height).contains(localX, localY);
                    }
                    if (inside) {
                        target = el;
                        break;
                    }
                }
                // focusItem's result decides whether the press counts as a hit on the page,
                // including when target stays null.
                hit = page.focusItem(target);
            } else {
                hit = false;
            }
            pressed = hit;
            if (pressed) {
                handled = true;
                repaint();
            }
        } else if (261 == type) {
            // The first drag with a cursor and no anchor tells the view a selection has started.
            if (currentPage.cursorElement >= 0
                    && currentPage.anchorElement < 0) {
                view.onSelectionStart();
            }

            if (linkPressed) {
                repaintRange(currentPage.cursorRect(currentPage.cursorElement,
                    currentPage.cursorPart, currentPage.cursorChar),
                    currentPage.moveCursorTo(x, y));
            } else if (touching && Math.abs(y - lastTouchY) > 5
                    && Math.abs(y - lastTouchY) < 100) {
                // Moves of 5 to 100 pixels scroll the page with the finger. For example, from 200
                // to 190, scrollY falls by 10 within the content's bounds.
                dragged = true;
                if (!stopped) {
                    int oldY = currentPage.scrollY;
                    currentPage.scrollY += (y - lastTouchY);
                    currentPage.clampScroll();
                    lastTouchY = y;
                    repaintPending = true;
                    repaint();
                    Platform.renderer().scroll(oldY - currentPage.scrollY);
                }
            }
        } else if (262 == type) {
            // The release ends a cursor drag, or activates a press that did not drag.
            if (linkPressed) {
                linkPressed = false;
            } else if (pressed && !dragged) {
                // suppressNext makes a tapped numeric input open the editor instead of inline
                // editing.
                suppressNext = true;
                activate(true);
                suppressNext = false;
            }
            dragged = false;
            pressed = false;
            touching = false;
            lastTouchY = -1;
        }
        return handled;
    }

    /**
     * The first entry has nothing before it, so an index of 0 gives false.
     */
    public final boolean canGoBack() {
        if (historyIndex > 0 && history.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a forward entry exists or the page's next page is on this session's host.
     */
    public final boolean canGoForward() {
        if (historyIndex < history.size() - 1) {
            return true;
        }
        // without forward history goForward follows the page's next page, on this session's host
        // only
        return currentPage != null && loader.isSameHost(sessionKey, currentPage.nextUrl);
    }

    /**
     * Repaints only when this browser is the one the platform shows.
     */
    public final void refreshIfCurrent() {
        if (Platform.currentBrowser() == this) {
            invalidatePage();
        }
    }

    /**
     * Finds history entries whose baseUrl equals domain. Over the memory limit they are removed;
     * otherwise they are marked modified, so openEntry fetches them again.
     */
    public final void onMessage(String domain) {
        HistoryEntry entry;
        // Walks backwards so removing an entry does not shift entries still to be visited.
        for (int i = this.history.size(); --i >= 0; ) {
            entry = (HistoryEntry) this.history.elementAt(i);
            if (entry.baseUrl.equals(domain)) {
                // Entries before historyIndex shift the index down by one when removed.
                if (Platform.memoryUsage()
                    > GlobalConfig.memoryLimit) {
                    removeEntryAt(i);
                    if (i < historyIndex) {
                        historyIndex--;
                    }
                    continue;
                }
                entry.modified = true;
            }
        }
        // Keeps the index at -1 or above when every earlier entry was removed.
        if (historyIndex < -1) {
            historyIndex = -1;
        }
        view.repaint();
    }

    /**
     * Empties history only when an entry is current; then no entry is current.
     */
    public final void clearHistory() {
        if (history != null && historyIndex >= 0 && historyIndex < history.size()) {
            history.removeAllElements();
            historyIndex = -1;
            currentEntry = null;
        }
        repaint();
    }

    /**
     * A response the loader handed off as a download: its history entry is removed when it is the
     * current one, the pending page is dropped, and the view receives the details.
     */
    public final void onResponse(String uri, String url, String mime, Hashtable extra) {
        if (currentEntry().baseUrl.equals(url)) {
            removeEntry(currentEntry());
            currentEntry = currentEntry();
        }
        pendingPage = null;
        view.onDownload(uri, url, mime, extra);
    }

    /**
     * Passes a key and a message to the view.
     */
    public final void onPair(String key, String message) {
        view.onMessage(key, message);
    }

    /**
     * The entry before the current one, or null.
     */
    private HistoryEntry previousEntry() {
        HistoryEntry entry = null;
        int previous = historyIndex - 1;

        if (previous >= 0 && previous < history.size()) {
            entry = (HistoryEntry) history.elementAt(previous);
        }
        return entry;
    }

    /**
     * The entry at historyIndex, or null when the index is out of range.
     */
    private HistoryEntry currentEntry() {
        HistoryEntry entry = null;
        if (historyIndex >= 0
                && historyIndex < history.size()) {
            entry = (HistoryEntry) history.elementAt(historyIndex);
        }
        return entry;
    }

    /**
     * Removes entry and moves the index back one. When the shown page has its own entry, the index
     * and currentEntry follow that page instead; indexOf gives -1 if it was the one removed.
     */
    private void removeEntry(HistoryEntry entry) {
        if (entry == null) {
            return;
        }

        history.removeElement(entry);
        historyIndex--;
        if (currentPage != null && currentPage.entry != null) {
            currentEntry = currentPage.entry;
            historyIndex = history.indexOf(currentEntry);
        }
    }

    /**
     * Ignores indexes outside the history and null slots.
     */
    private void removeEntryAt(int index) {
        if (index < 0 || index > history.size() - 1) {
            return;
        }

        if (history.elementAt(index) == null) {
            return;
        }
        history.removeElementAt(index);
    }

    /**
     * Appends entry as the newest history step. Full history drops its oldest entry, forward
     * entries are dropped, and an entry with the same URL and body as the current one is not added
     * twice. For example, [A, B, C] at index 0 pushing D gives [A, D] at index 1.
     */
    private void pushEntry(HistoryEntry entry) {
        // The oldest entry goes first, and the index moves with the shift.
        if (history.size() > GlobalConfig.maxHistory) {
            removeEntryAt(0);
            historyIndex--;
        }

        // drop the forward history
        while (historyIndex < history.size() - 1) {
            int back = history.size() - 1;
            HistoryEntry delete
            = (HistoryEntry)
            history.elementAt(back);
            removeEntryAt(back);
            // A dropped forward entry's stored page goes unless an entry left still shows it.
            boolean shown = false;
            for (int i = 0; i < history.size(); i++) {
                shown |= ByteUtils.equal(((HistoryEntry) history.elementAt(i)).baseUrl,
                    delete.baseUrl);
            }
            if (!shown) {
                loader.setCookieValue(sessionKey, delete.baseUrl);
            }
        }

        // The check compares only URL and body, so a repeat visit of the current page adds no
        // step.
        if (historyIndex >= 0 && historyIndex < history.size()) {
            HistoryEntry prevEntry
            = (HistoryEntry)
            history.elementAt(historyIndex);
            if (ByteUtils.equal(prevEntry.url, entry.url)
                    && ByteUtils.equal(prevEntry.body, entry.body)) {
                return;
            }
        }

        history.addElement(entry);
        historyIndex++;
    }

    /**
     * Fills the page's login fields with username and password and marks the second one as the
     * password field. Returns false when the page has no password field.
     */
    public final boolean commitInput(String username, String password) {
        boolean changesMade = false;
        FormPage page = currentPage;
        InputElement[] inputs
            = page.loginFields();
        if (inputs[1] != null) {
            inputs[1].setValue(password);
            inputs[1].inputType = 1;
            // passwordIndex lets handleInput and setFieldsAndSubmit recognise this field later.
            page.passwordIndex = page.page.outBuffer.indexOf(inputs[1]);

            if (inputs[0] != null) {
                inputs[0].setValue(username);
            }

            changesMade = true;
        }

        if (changesMade) {
            invalidatePage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the focus is either login field of the shown page.
     */
    public final boolean isLoginFocused() {
        if (currentPage != null) {
            InputElement[] inputs
                = currentPage.loginFields();

            if (inputs[0] == currentPage.focus || inputs[1] == currentPage.focus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values of the login fields; "" for a missing field. A field whose value is null gives null.
     */
    public final String[] getLoginValues() {
        String[] values = new String[2];
        if (currentPage != null) {
            InputElement[] inputs
                = currentPage.loginFields();
            values[0] = (inputs[0] == null) ? "" : inputs[0].value;
            values[1] = (inputs[1] == null) ? "" : inputs[1].value;
        }
        return values;
    }

    /**
     * Schedules a repeating AlarmTask on the shared scheduler that calls onTimer.
     */
    public final void scheduleTimer(int delay) {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        AlarmTask task = new AlarmTask(sessionKey.hashCode(),
            (byte) 1, 1000, 30000, -2147483647, this);
        // The "1" tag is what onTimer accepts.
        task.sessionKey = "1";
        scheduler.schedule(task);
    }

    /**
     * Lays the hot-item block into the page under the monitor. The block is placed after the input
     * of type 30 whose format is "m", replacing the items laid there before. Then a page reopened
     * from history gets its focus back, and images are requested.
     */
    public final void onTimer(int status, AlarmTask task) {
        if (!task.sessionKey.equalsIgnoreCase("1")) {
            return;
        }
        Vector keywords = AppState.hotKeywords;

        update:
        synchronized (monitor) {
            // When the shown page has no document yet, the pending page is made current so the
            // block goes into it.
            FormPage page = currentPage;
            if (page.page == null) {
                page = pendingPage;
                currentPage = page;
            }

            // A focused LinkElement stops the update unless its text is "HOT".
            if (currentPage.focus instanceof LinkElement) {
                String text = currentPage.focus.getAttribute((short) 155);
                if (text == null) {
                    break update;
                }
                if (0 != text.compareTo("HOT")) {
                    break update;
                }
            }

            // The page keeps where its block starts, so a history entry can lay the same block.
            page.hotStart = GlobalGeom.hotIndex;
            Vector items
                = RequestDispatcher.getInstance().layoutHot(page.page, keywords);
            if (items != null) {
                // The hot items' version is stored as 4 bytes in preferences for editions 1 and
                // 11.
                byte[] stamp = new byte[4];
                ByteUtils.writeInt(stamp, 0,
                AppState.hotVersion);
                switch (AppConfig.edition) {
                    case 1: {
                        Preferences.getInstance().putBytes(524346, stamp);
                        break;
                    }
                    case 11: {
                        Preferences.getInstance().putBytes(524346, stamp);
                        break;
                    }
                    default:
                        break;
                }

                // find the input that marks where the hot items go
                int anchorIndex = -1;
                // anchorIndex stays -1 when no such input exists, and the block then starts at
                // item 0.
                for (int i = 0; i < currentPage.page.outBuffer.size(); i++) {
                    Element el = (Element) currentPage.page.outBuffer.elementAt(i);
                    if (el.type == 30 && ((InputElement) el).format.equalsIgnoreCase("m")) {
                        anchorIndex = page.items.indexOf(el);
                        break;
                    }
                }

                // A focus below the block keeps its item as the block changes size.
                if (page.focus != null && page.focusIndex > anchorIndex + AppState.hotItemCount) {
                    // For example, with the anchor at 4, an old block of 3 and a new block of 5, a
                    // focus at 10 (past 7) moves to 12.
                    page.focusIndex += items.size() - AppState.hotItemCount;
                }
                // The old block is removed first so the new items take its place.
                for (int i = 0; i < AppState.hotItemCount; i++) {
                    page.items.removeElementAt(anchorIndex + 1);
                }

                for (int i = 0; i < items.size(); i++) {
                    page.items.insertElementAt(items.elementAt(i), i + anchorIndex + 1);
                }
                // Stored so the next update knows how many items to remove.
                AppState.hotItemCount = items.size();
                page.lastElement = RequestDispatcher.lastItem;
                page.contentHeight += RequestDispatcher.layoutShift;
                invalidatePage();
            }
            // A page reopened from history takes the focus at the position its entry saved.
            if (currentPage.focus == null && currentPage.focusIndex >= 0
                    && currentPage.focusIndex < currentPage.items.size()) {
                currentPage.focus = (Element) currentPage.items.elementAt(currentPage.focusIndex);
            }
        }

        // Images are requested only when the hot setting is "1".
        if (AppState.getInstance().hotEnabled.equals("1")) {
            currentPage.loadImages(sessionKey);
        }
    }

    /**
     * Monitor for navigation steps: the current entry, or a new Object when there is none.
     */
    private Object lockObject() {
        if (currentEntry == null) {
            return new Object();
        } else {
            return currentEntry;
        }
    }

    // Text selection

    public final void clearSelection() {
        // Drops the cursor and anchor. When the focus has no visible text, the first item with
        // visible text takes the focus.
        currentPage.anchorElement = -1;
        currentPage.cursorElement = -1;
        // visiblePart is negative for a focus that is null, not text, or off screen.
        if (visiblePart(currentPage.focus) < 0) {
            int sz = currentPage.items.size();
            for (int z = 0; z < sz; z++) {
                Element e = (Element) currentPage.items.elementAt(z);
                if (visiblePart(e) >= 0) {
                    currentPage.focus = e;
                    currentPage.focusIndex = z;
                    break;
                }
            }
        }

        invalidatePage();
    }

    /**
     * The selection's anchor is set to the cursor's spot, so later cursor moves select from here.
     */
    public final void saveSelection() {
        currentPage.anchorElement = currentPage.cursorElement;
        currentPage.anchorPart = currentPage.cursorPart;
        currentPage.anchorChar = currentPage.cursorChar;
    }

    /**
     * Puts the text cursor at the start of the focus's first visible line, else at the first
     * visible text element. It stays unchanged when nothing is visible.
     */
    public final void resetCursor() {
        currentPage.anchorElement = -1;
        currentPage.anchorPart = -1;
        currentPage.anchorChar = -1;
        int row;
        // The cursor takes the focus's element index in outBuffer and the visible part's number.
        if ((row = visiblePart(currentPage.focus)) >= 0) {
            currentPage.cursorElement
            = currentPage.page.outBuffer.indexOf(currentPage.focus);
            currentPage.cursorPart = row;
            currentPage.cursorChar = 0;
            return;
        }

        for (int i = 0; i <
            currentPage.page.outBuffer.size(); i++) {
            if ((row = visiblePart((Element)
                currentPage.page.outBuffer.elementAt(i))) >= 0) {
                currentPage.cursorElement = i;
                currentPage.cursorPart = row;
                currentPage.cursorChar = 0;
                return;
            }
        }
    }

    /**
     * Returns the first part of a text or copyable element that is on screen, 0 for a visible
     * unsplit element, or -1.
     */
    private int visiblePart(Element el) {
        int row = -1;
        if (el == null || !(el.isText() || el.isCopyable())) {
            return row;
        }

        if (el.parts != null) {
            int sz = el.parts.length;
            for (int i = 0; i < sz; i++) {
                if (isVisible(el.parts[i])) {
                    return i;
                }
            }
        } else if (isVisible(el)) {
            return 0;
        }
        return row;
    }

    /**
     * Counts an element as on screen when more than 5 pixels of it lie inside the view. For
     * example, with viewHeight 300 and scrollY -100, an element at y 390 with height 20 spans 290
     * to 310 on screen, and 310 > 5 and 290 < 295 both hold.
     */
    private boolean isVisible(Element el) {
        int minHeight
        = 5;
        int y = el.y + el.height + currentPage.scrollY;
        if (y > minHeight &&
            (el.y + currentPage.scrollY < (currentPage.viewHeight - minHeight))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the selected text. ensureOrdered may swap anchor and cursor, so the selection is
     * saved first and put back afterwards.
     */
    public final String getSelectedContent() {
        FormPage page = currentPage;
        int[] savedCursor = page.getSelection();
        page.ensureOrdered();
        String text = page.textBetween(page.page,
            page.anchorElement, page.anchorPart, page.anchorChar,
            page.cursorElement, page.cursorPart, page.cursorChar);
        page.setSelection(savedCursor);

        return text;
    }

    /**
     * The cursor spot in screen y.
     */
    public final int[] getCursorRect() {
        int[] rect = currentPage.cursorRect(
            currentPage.cursorElement, currentPage.cursorPart,
            currentPage.cursorChar);
        rect[1] += currentPage.scrollY;
        return rect;
    }

    /**
     * The bytes of the shown page's document, or null.
     */
    public final byte[] getPageBytes() {
        if (currentPage != null && currentPage.page != null) {
            return currentPage.page.data;
        }
        return null;
    }

    public final byte[] serialize(boolean discardImages) {
        // Commit any pending navigation item so history is current.
        if (pendingPage != null && !pendingPage.complete) {
            commitNavigation();
        }

        // The pending page is brought on screen so the saved state is that of the page shown.
        commitPage();

        // With discardImages the page's image keys are removed from the image cache; otherwise
        // they are kept in collectedKeys.
        Vector keys = currentPage.selectableItems;
        int collectedKeysSize = keys.size();

        for (int i = 0; i < collectedKeysSize; i++) {
            Element e = (Element) keys.elementAt(i);
            String key = e.getAttribute((short) 148);
            if (key == null || key.length() <= 0) {
                continue;
            }

            if (discardImages) {
                Platform.imageCache().remove(key);
            } else if (!collectedKeys.contains(key)) {
                collectedKeys.addElement(key);
            }
        }

        // The layout restoreState reads: URL, scroll x, scroll y, focus index, content height,
        // record count, records, font size.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            dout.writeUTF(currentPage.url);
            dout.writeInt(currentPage.scrollX);
            dout.writeInt(currentPage.scrollY);
            dout.writeInt(currentPage.focusIndex);
            dout.writeInt(currentPage.contentHeight);

            HistoryEntry current = currentEntry;
            if (current == null) {
                current = new HistoryEntry(null, null, null, null);
            }

            // readValues fills cellValues, whose size gives the count written next.
            current.readValues(currentPage.page);
            // The count comes from readValues' cellValues, but the loop below writes one record per
            // checkbox, radio, text-like input and select. restoreState trusts this count, so the
            // two must stay equal.
            dout.writeInt(current.cellValues == null
                    ? 0 : current.cellValues.size());
            current.cellValues = null;

            int size = currentPage.page.outBuffer.size();
            for (int i = 0; i < size; i++) {
                Element e = (Element) currentPage.page.outBuffer.elementAt(i);

                // Each record is a tag, the element's index in outBuffer and the value.
                if (e instanceof InputElement) {
                    InputElement input = (InputElement) e;
                    if ((input.inputType == 3)
                            || (input.inputType == 4)) {
                        dout.writeByte(3);
                        dout.writeInt(i);
                        dout.writeBoolean(input.checked);
                    }
                    if (input.inputType == 2
                            || input.inputType == 1
                            || input.inputType == 0
                            || input.inputType == 12) {
                        dout.writeByte(2);
                        dout.writeInt(i);
                        dout.writeUTF(input.value == null ? "" : input.value);
                    }
                } else if (e instanceof SelectElement) {
                    dout.writeByte(0);
                    dout.writeInt(i);
                    dout.writeInt(((SelectElement) e).selectedIndex);
                }
            }
            // write stores the font size as one byte, which restoreState reads back with readByte.
            dout.write(currentPage.fontSize);
            return bout.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            try {
                dout.close();
            } catch (Exception e1) {
            }
            try {
                bout.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Shows one alert summing new items. Each entry is a pair: kind and count. Kind 1 with a
     * positive count adds a line; for example, count 3 adds "(+3),".
     */
    public final void onItems(Vector dirs) {
        if (dirs == null) {
            return;
        }
        String message = "";
        for (int i = 0; i < dirs.size(); i++) {
            short[] vDir = (short[]) dirs.elementAt(i);
            if (vDir[1] <= 0) {
                continue;
            }

            // Kinds other than 1 add nothing.
            switch (vDir[0]) {
                case 1:
                    message = message + ResourceText.get("qtj_ibg_message") + "(+"
                        + vDir[1] + "),"
                        + ResourceText.get("qtj_ibg_refresh_messagebox");
                    break;
                default:
                    break;
            }
        }
        if (message.length() > 0) {
            view.showAlert(message, true);
        }
    }

    /**
     * Sends the kept skin request again; does nothing when none is kept.
     */
    public final void flushPending() {
        if (lastRequest != null) {
            loader.send(sessionKey, lastRequest);
        }
    }

}
