package unnamed;

/**
 * The cipher of the update exchange. The cipher is still to be written.
 */
public final class Encryptor {

    /**
     * The encrypted copy of data under key; null when it cannot be made.
     */
    public final byte[] encrypt(byte[] data, byte[] key) {
        return null;
    }
}
