package unnamed;

public interface PickerListener {
}
