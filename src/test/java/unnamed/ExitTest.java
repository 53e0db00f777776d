package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit in the options menu ends the started MIDlet; the emulator then runs its MIDlet list
 * (the test JVM goes on). In a class of its own, as nothing runs in this JVM after it.
 */
public class ExitTest {

    @Test
    public void exitInTheMenuEndsTheMidlet() throws Exception {
        Emulator.start("unnamed.Dialogs");
        for (int i = 0; i < 200 && !(DisplayCanvas.current().getCurrent() instanceof ScreenManager); i++) {
            Thread.sleep(50);
        }
        DisplayCanvas canvas = DisplayCanvas.current();
        ScreenManager manager = (ScreenManager) canvas.getCurrent();
        assertSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 10 && manager.menu == null; i++) {
            manager.onEvent(new InputEvent(257, -6, 0)); // the first may close a message from the start
        }
        manager.onEvent(new InputEvent(257, canvas.getKeyCode(Canvas.UP), 0)); // wraps to the last item, Exit
        manager.onEvent(new InputEvent(257, canvas.getKeyCode(Canvas.FIRE), 0));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(MIDletBridge.getCurrentMIDlet()), MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }
}
