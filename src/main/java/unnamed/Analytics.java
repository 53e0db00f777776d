package unnamed;

import java.util.Hashtable;

/**
 * Usage counters for named events, and the flags passed with the skin alerts.
 */
public final class Analytics {

    /** Second argument of the "skin already installed" alert. */
    public static final boolean skinExists = false;
    /** Second argument of the "no room for another skin" alert. */
    public static final boolean skinFull = false;

    /** event name -> Integer count */
    private static final Hashtable counts = new Hashtable();

    private Analytics() {
    }

    /** Counts one occurrence of the named event. */
    public static void event(String name) {
        synchronized (counts) {
            Integer count = (Integer) counts.get(name);
            counts.put(name, new Integer(count == null ? 1 : count.intValue() + 1));
        }
    }
}
