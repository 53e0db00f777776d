package unnamed;

/**
 * Runtime conditions: flags raised when resources run short, and memory trimming.
 */
public final class Environment {

    private static Environment instance;

    private Environment() {
    }

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    /**
     * Raises or lowers flag n (flag 3: an off-screen image could not be allocated). Nothing
     * reads the flags, so none is kept.
     */
    public void setFlag(int flag, boolean on) {
    }

    /**
     * Frees memory after an allocation failed: when collect is set, runs the garbage collector.
     * level says how hard to trim; dropping caches by level is left to the owners of the caches.
     */
    public void trimMemory(int level, boolean collect) {
        if (collect) {
            System.gc();
        }
    }
}
