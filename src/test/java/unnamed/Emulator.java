package unnamed;

import javax.microedition.lcdui.Display;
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
}
