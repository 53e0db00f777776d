/*
 * Stores one history step: the constructor records the request, readFrom and readValues capture a
 * FormPage's view state and its form control values, and writeTo later pushes both back onto a
 * FormPage. Control values are keyed by their index in the page's outBuffer, so writeTo expects
 * the same element layout they were captured from, and it consumes cellValues so they are applied
 * once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One page of a Browser's history: the request that loaded it and a snapshot of its state.
 */
public final class HistoryEntry {
    private int scrollY;
    /**
     * Stays -1, like passwordIndex, until readFrom copies the page's value.
     */
    private int focusIndex = -1;
    private Hashtable lookup = null;
    /**
     * Maps an Integer outBuffer index to a Boolean checked state for input types 3 and 4, a String
     * for types 0, 1, 2 and 12, or an Integer selected index for a SelectElement; null when
     * nothing was captured or after writeTo has applied it.
     */
    public Hashtable cellValues = null;
    public byte fontSize;
    public boolean modified = false;
    private int passwordIndex = -1;
    private int hotStart = 2;

    public String url = "";
    public String baseUrl = "";
    public String referer = "";
    public byte[] body;
    public String method = "GET";
    public String nextUrl;
    public Attachment attachment;
    public byte[] payload;

    /**
     * baseUrl starts equal to url; readFrom may later set them apart.
     */
    public HistoryEntry(String url, byte[] body, String referer, String method) {
        super();
        this.url = url;
        this.baseUrl = url;
        this.body = body;
        this.referer = referer;
        this.method = method;
    }


    public final void readFrom(FormPage page) {
        this.scrollY = page.scrollY;
        this.focusIndex = page.focusIndex;
        // The page's lookup table is shared by reference, not copied.
        this.lookup = page.lookup;
        this.fontSize = page.fontSize;
        this.passwordIndex = page.passwordIndex;
        // url takes the page's requestUrl while baseUrl takes the page's url field.
        this.url = page.requestUrl;
        this.baseUrl = page.url;
        this.nextUrl = page.nextUrl;
        this.hotStart = page.hotStart;
    }

    public final void readValues(DataRecord record) {
        // Without an outBuffer, any earlier cellValues stay in place.
        if (record.outBuffer != null) {
            cellValues = new Hashtable(1);
            for (int i = 0, n = record.outBuffer.size(); i < n; ++i) {
                Element el;
                if ((el = (Element)record.outBuffer.elementAt(i)) instanceof InputElement) {
                    InputElement input;
                    if ((input = (InputElement)el).inputType == 3 || input.inputType == 4) {
                        this.cellValues.put(new Integer(i), new Boolean(input.checked));
                    }

                    if (input.inputType == 2 || input.inputType == 1 || input.inputType == 0 || input.inputType == 12) {
                        // A null value is stored as an empty string, since Hashtable rejects null
                        // values.
                        this.cellValues.put(new Integer(i), input.value == null ? "" : input.value);
                    }
                } else if (el instanceof SelectElement) {
                    this.cellValues.put(new Integer(i), new Integer(((SelectElement)el).selectedIndex));
                }
            }

            // A page whose elements yield no entries, such as one holding only other input types,
            // leaves cellValues null so writeTo skips the restore.
            if (this.cellValues.size() <= 0) {
                this.cellValues = null;
            }
        }
    }

    public final void writeTo(FormPage form) {
        form.scrollY = this.scrollY;
        form.focusIndex = this.focusIndex;
        form.lookup = this.lookup;
        form.passwordIndex = this.passwordIndex;
        form.nextUrl = this.nextUrl;
        form.hotStart = this.hotStart;
        // The element at passwordIndex must be an InputElement, or the cast throws
        // ClassCastException.
        if (this.passwordIndex >= 0) {
            ((InputElement)form.page.outBuffer.elementAt(this.passwordIndex)).inputType = 1;
        }

        if (this.cellValues != null) {
            Enumeration keys = this.cellValues.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer)keys.nextElement();
                Element el;
                // Each key is used as an outBuffer index on the target page, and the element found
                // there decides which kind of value is read back.
                if ((el = (Element)form.page.outBuffer.elementAt(key.intValue())) instanceof InputElement) {
                    InputElement input;
                    if ((input = (InputElement)el).inputType == 3 || input.inputType == 4) {
                        input.checked = (Boolean)this.cellValues.get(key);
                    }

                    if (input.inputType == 2 || input.inputType == 1 || input.inputType == 0 || input.inputType == 12) {
                        input.value = (String)this.cellValues.get(key);
                    }
                } else if (el instanceof SelectElement) {
                    ((SelectElement)el).selectedIndex = ((Integer)this.cellValues.get(key)).byteValue();
                }
            }

            // Clearing the table makes a second writeTo leave control values untouched.
            this.cellValues = null;
        }
    }
}
