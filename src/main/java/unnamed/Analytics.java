package unnamed;

/**
 * Usage events, and the flags passed with the skin alerts.
 */
public final class Analytics {

    /** Second argument of the "skin already installed" alert. */
    public static final boolean skinExists = false;
    /** Second argument of the "no room for another skin" alert. */
    public static final boolean skinFull = false;

    private Analytics() {
    }

    /** An occurrence of the named event; the program reports usage nowhere, so none is kept. */
    public static void event(String name) {
    }
}
