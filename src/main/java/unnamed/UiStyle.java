package unnamed;

public class UiStyle {
}
