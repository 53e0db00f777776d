package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Snapshot of a form page's state. readFrom and writeTo copy it by position rather than by name:
 * timeout holds focusIndex, state holds scrollY, and index holds passwordIndex.
 */
public final class HttpRequest2 {
    private int state;
    private int timeout = -1;
    private Hashtable headers = null;
    public Hashtable cellValues = null;
    public byte mode;
    public boolean modified = false;
    private int index = -1;
    private int hotStart = 2;

    public String url = "";
    public String baseUrl = "";
    public String contentType = "";
    public byte[] body;
    public String method = "GET";
    public String cookie;
    public Attachment attachment;
    public byte[] payload;

    public HttpRequest2(String url, byte[] body, String contentType, String method) {
        super();
        this.url = url;
        this.baseUrl = url;
        this.body = body;
        this.contentType = contentType;
        this.method = method;
    }


    public final void readFrom(FormPage page) {
        this.state = page.scrollY;
        this.timeout = page.focusIndex;
        this.headers = page.lookup;
        this.mode = page.fontSize;
        this.index = page.passwordIndex;
        this.url = page.pageTitle;
        this.baseUrl = page.url;
        this.cookie = page.nextUrl;
        this.hotStart = page.hotStart;
    }

    /**
     * Keys are element positions in outBuffer. Kinds 3 and 4 store checked as a Boolean, kinds 0,
     * 1, 2 and 12 store value as a String (null becomes ""), and selects store selectedIndex. An
     * empty map is replaced by null.
     */
    public final void readValues(DataRecord record) {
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
                        this.cellValues.put(new Integer(i), input.value == null ? "" : input.value);
                    }
                } else if (el instanceof SelectElement) {
                    this.cellValues.put(new Integer(i), new Integer(((SelectElement)el).selectedIndex));
                }
            }

            if (this.cellValues.size() <= 0) {
                this.cellValues = null;
            }
        }
    }

    /**
     * Stored keys are positions, so writeTo must run against the same outBuffer layout. cellValues
     * is cleared afterwards, so the values are applied once.
     */
    public final void writeTo(FormPage form) {
        form.scrollY = this.state;
        form.focusIndex = this.timeout;
        form.lookup = this.headers;
        form.passwordIndex = this.index;
        form.nextUrl = this.cookie;
        form.hotStart = this.hotStart;
        // The element at index must be an InputElement, or the cast throws ClassCastException.
        if (this.index >= 0) {
            ((InputElement)form.page.outBuffer.elementAt(this.index)).inputType = 1;
        }

        if (this.cellValues != null) {
            Enumeration keys = this.cellValues.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer)keys.nextElement();
                Element el;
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

            this.cellValues = null;
        }
    }
}
