package unnamed;

/**
 * Fixed limits and addresses of the program.
 */
public final class GlobalConfig {

    /** Address of the broker (the proxy that pages go through). */
    public static String serverAddress = "http://127.0.0.1:8080/";
    /** Timeout base of a page load in milliseconds. */
    public static long baseTimeout = 30000L;
    /** Bytes gathered from a response before a part is handed on. */
    public static int chunkSize = 8192;
    /** Size above which a request's response buffer is trimmed. */
    public static int maxBufferSize = 1048576;
    /** Whether requests are sent secure unless their kind says otherwise. */
    public static boolean secureByDefault = false;
    /** History entries kept per browser. */
    public static int maxHistory = 20;
    /** Memory use in bytes above which history pages are dropped. */
    public static long memoryLimit = 2097152L;
    /** Free file space in bytes below which a download is stopped. */
    public static long minFreeSpace = 20480L;

    private GlobalConfig() {
    }
}
