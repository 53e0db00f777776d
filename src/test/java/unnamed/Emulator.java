package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator headless in this JVM (each test class runs in its own JVM), with the record
 * store in memory and FileConnection on (file:/// lands in ~/.microemulator/filesystem), and
 * drives the started MIDlet as a user does: keys, the phone's own screens, the pages it shows.
 */
public final class Emulator {

    /** The MIDlet that was started. */
    public static MIDlet midlet;

    /** What a user does (keys, a command) before a page shows. */
    public interface Step {
        void run() throws Exception;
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

    /** The stand-in server (stubs/) on a free port, the started MIDlet's browser pointed at its broker. */
    public static unnamed.stubs.StandInServer serve() throws Exception {
        unnamed.stubs.StandInServer server = unnamed.stubs.StandInServer.start(0, new java.io.File("stubs/pages"));
        manager();
        GlobalConfig.serverAddress = server.base() + "broker";
        return server;
    }

    /** A key pressed on the started MIDlet's browser screen. */
    public static void key(int code) {
        ((ScreenManager) DisplayCanvas.current().getCurrent()).onEvent(new InputEvent(257, code, 0));
    }

    /** The text of the message box on the browser screen; "" when none is shown. */
    public static String shownText() {
        MessageBox box = ((ScreenManager) DisplayCanvas.current().getCurrent()).dialog;
        return box == null ? "" : (String) field(box, "text");
    }

    /** The value of o's field name, declared in o's own class, whatever its access. */
    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Loads url in the started MIDlet's browser; the text on screen once it shows. */
    public static String open(String url) throws Exception {
        Browser browser = manager().browser;
        return shown(url, () -> browser.loadUrl(url));
    }

    /** Open URL in the options menu: address typed into the phone's text editor, then its OK. */
    public static void typeUrl(String address) throws Exception {
        phone(DisplayCanvas.class);
        key(-6);
        key('1');
        TextBox editor = (TextBox) phone(TextBox.class);
        editor.setString(address);
        command(editor, ResourceText.get("qtj_game_ok"));
    }

    /**
     * Does step (null: nothing), then waits until the browser shows a page loaded since, whose
     * address starts with url, committed by the emulator's own paints; the text on screen.
     */
    public static String shown(String url, Step step) throws Exception {
        Browser browser = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser;
        DataRecord old = step == null ? null : browser.currentPage.page;
        if (step != null) {
            step.run();
        }
        for (int i = 0; i < 200; i++) {
            FormPage page = browser.currentPage;
            if (page.page != old && page.page != null && page.complete && page.url != null && page.url.startsWith(url)) {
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

    /** The phone's own screen of kind (its text editor, a list), once it is shown. */
    public static Displayable phone(Class kind) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !kind.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        if (!kind.isInstance(display.getCurrent())) {
            throw new AssertionError("not shown: " + kind.getName() + ", shown: " + display.getCurrent());
        }
        return display.getCurrent();
    }

    /** Chooses the command labelled label of screen as the phone's menu does; null: a list's Select. */
    public static void command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command chosen = label == null ? List.SELECT_COMMAND : null;
        for (Object c : (Vector) commands.invoke(screen)) {
            chosen = ((Command) c).getLabel().equals(label) ? (Command) c : chosen;
        }
        if (chosen == null) {
            throw new AssertionError("no command " + label);
        }
        ((CommandListener) listener.invoke(screen)).commandAction(chosen, screen);
    }

    /**
     * The field, select or button of the page shown named (or labelled) name, else the first
     * element whose text starts with name.
     */
    public static Element find(String name) {
        ElementList list = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser.currentPage.page.outBuffer;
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

    /** Moves the focus of the page shown to the element find gives. */
    public static void focus(String name) {
        Browser browser = ((ScreenManager) DisplayCanvas.current().getCurrent()).browser;
        if (!browser.currentPage.focusItem(find(name))) {
            throw new AssertionError(name + " takes no focus");
        }
    }
}
