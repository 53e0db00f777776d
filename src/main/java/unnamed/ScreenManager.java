package unnamed;

public class ScreenManager extends DialogScreen {
}
