package unnamed;

/**
 * The upload action (KmttWap_Act=2).
 */
public final class Upload {

    private Upload() {
    }

    /**
     * The request body of the upload action. The upload job fills this in; until then there is
     * no body.
     */
    public static byte[] collect() {
        return null;
    }
}
