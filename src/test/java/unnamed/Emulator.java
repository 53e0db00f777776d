package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator headless in this JVM (each test class runs in its own JVM), with the record
 * store in memory and FileConnection on (file:/// lands in ~/.microemulator/filesystem).
 */
public final class Emulator {

    /** The MIDlet that was started. */
    public static MIDlet midlet;

    /** A MIDlet that does nothing: for tests that only need the device (fonts, images, RMS). */
    public static final class Probe extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    public static synchronized MIDlet start(String midletClass) {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--impl", "org.microemu.cldc.file.FileSystem", midletClass});
            // startApp has run when main returns
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Boots the device only. */
    public static Display device() {
        return Display.getDisplay(start(Probe.class.getName()));
    }

    /**
     * The browser screen of the started MIDlet unnamed.Dialogs, once the start's login (to the
     * address of the tests' settings.txt, where nothing answers) has ended.
     */
    public static ScreenManager manager() throws InterruptedException {
        start("unnamed.Dialogs");
        for (int i = 0; i < 200 && (DisplayCanvas.current() == null || AppState.liteStatus == 1); i++) {
            Thread.sleep(50);
        }
        return (ScreenManager) DisplayCanvas.current().getCurrent();
    }

    /** A key pressed on the started MIDlet's browser screen. */
    public static void key(int code) {
        ((ScreenManager) DisplayCanvas.current().getCurrent()).onEvent(new InputEvent(257, code, 0));
    }

    /** The text of the message box on the browser screen; "" when none is shown. */
    public static String shownText() {
        MessageBox box = ((ScreenManager) DisplayCanvas.current().getCurrent()).dialog;
        try {
            java.lang.reflect.Field text = MessageBox.class.getDeclaredField("text");
            text.setAccessible(true);
            return box == null ? "" : (String) text.get(box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Loads url in the started MIDlet's browser; the text on screen once it shows. */
    public static String open(String url) throws InterruptedException {
        Browser browser = manager().browser;
        FormPage old = browser.currentPage;
        browser.loadUrl(url);
        return shown(url, old);
    }

    /**
     * The text on screen once the browser shows a page other than old whose address starts with
     * url (painting commits a loaded page).
     */
    public static String shown(String url, FormPage old) throws InterruptedException {
        Browser browser = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser;
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 200; i++) {
            browser.paint(g);
            FormPage page = browser.currentPage;
            if (page != old && page.page != null && page.complete && page.url != null && page.url.startsWith(url)) {
                StringBuffer text = new StringBuffer();
                for (int k = 0; k < page.page.outBuffer.size(); k++) {
                    Element e = (Element) page.page.outBuffer.elementAt(k);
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
        throw new AssertionError("not shown: " + url + ", shown: " + browser.currentPage.url);
    }
}
