package unnamed;

/**
 * Told when a picker closes.
 */
public interface PickerListener {
    void onClose();
}
