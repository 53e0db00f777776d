package unnamed;

/**
 * Debug switches.
 */
public final class DebugConfig {

    /** Extra log output and status events. */
    public static boolean verbose = false;

    private DebugConfig() {
    }
}
