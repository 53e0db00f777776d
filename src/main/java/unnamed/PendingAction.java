package unnamed;

/**
 * A WML task found while scanning a parsed card: 1 ontimer, 2 onenterforward, 3 onenterbackward.
 * value is the target URL, still relative to the page.
 */
public final class PendingAction {
    public byte kind;
    public String value;

    public PendingAction(byte kind, String value) {
        this.kind = kind;
        this.value = value;
    }
}
