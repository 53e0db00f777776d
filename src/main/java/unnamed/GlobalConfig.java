package unnamed;

/**
 * Fixed limits and addresses of the program. The addresses are read at start (load) from the
 * resource /settings.txt: "broker=" the broker address (its host is also the program's own host,
 * AppState.isOwnHost), "update=" the update server (server url slot "9").
 */
public final class GlobalConfig {

    /** Address of the broker (the proxy that pages go through). */
    public static String serverAddress = "http://127.0.0.1:8080/broker";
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

    /**
     * Reads /settings.txt (UTF-8 "key=value" lines); a missing resource or key keeps the value
     * held.
     */
    public static void load() {
        byte[] data = ResourceText.read("/settings.txt");
        String[] lines = ByteUtils.split(ByteUtils.bytesToString(data, 0, data.length), "\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq <= 0 || lines[i].startsWith("#")) {
                continue;
            }
            String key = lines[i].substring(0, eq).trim();
            String value = lines[i].substring(eq + 1).trim();
            if (key.equals("broker")) {
                serverAddress = value;
            } else if (key.equals("update")) {
                AppState.setServerUrl("9", value);
            }
        }
    }
}
