package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.focus;
import static unnamed.Emulator.key;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.stubs.StandInServer;

/**
 * Forms and WML cards of the stand-in's sample pages in the started MIDlet, driven by keys.
 */
public class FormTest {

    static StandInServer server;
    static DisplayCanvas canvas;
    static ScreenManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/pages"));
        manager = Emulator.manager();
        canvas = DisplayCanvas.current();
        GlobalConfig.serverAddress = server.base() + "broker";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void resetClearsTheTicksOfAMultipleSelect() throws Exception {
        Emulator.open(server.base() + "forms.xhtml");
        int fire = canvas.getKeyCode(Canvas.FIRE);
        focus("fruit");
        key(fire); // the popup opens on Apple
        key(canvas.getKeyCode(Canvas.DOWN));
        key(fire); // ticks Pear
        key(-6);
        focus("Reset");
        key(fire);
        focus("Send (GET)");
        String text = Emulator.shown(server.base() + "echo.xhtml", () -> key(fire));
        assertTrue(text, text.indexOf("colour = green") >= 0);
        assertTrue(text, text.indexOf("fruit") < 0);
    }

    @Test
    public void backIntoACardRunsOnenterbackward() throws Exception {
        Emulator.open(server.base() + "enter.wml");
        focus("Next");
        Emulator.shown(server.base() + "hello.wml", () -> key(canvas.getKeyCode(Canvas.FIRE)));
        // back into the card
        assertTrue(Emulator.shown(server.base() + "echo.wml?entered=backward", () -> key(-7)).indexOf("entered = backward") >= 0);
    }
}
