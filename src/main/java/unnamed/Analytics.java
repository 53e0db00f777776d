package unnamed;

/**
 * Stand-in for the vendor's usage reporting, which can't be had: events are dropped. Also holds
 * the flags passed with the skin alerts.
 */
public final class Analytics {

    /** Second argument of the "skin already installed" alert. */
    public static final boolean skinExists = false;
    /** Second argument of the "no room for another skin" alert. */
    public static final boolean skinFull = false;

    private Analytics() {
    }

    /** An occurrence of the named event; dropped (see the class comment). */
    public static void event(String name) {
    }
}
