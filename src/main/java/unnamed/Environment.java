package unnamed;

/**
 * Runtime conditions: flags set when resources run short, and memory trimming.
 */
public final class Environment {

    private static Environment instance;

    /** Bit n set = flag n raised (flag 3: an off-screen image could not be allocated). */
    private int flags;

    private Environment() {
    }

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    public synchronized void setFlag(int flag, boolean on) {
        if (on) {
            flags |= 1 << flag;
        } else {
            flags &= ~(1 << flag);
        }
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
