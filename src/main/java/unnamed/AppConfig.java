package unnamed;

/**
 * Build settings.
 */
public final class AppConfig {

    /** The product edition; 1 and 11 keep their server data in the record store. */
    public static int edition = 1;

    private AppConfig() {
    }
}
