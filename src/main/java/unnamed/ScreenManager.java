package unnamed;

/**
 * Hosts the stacked screens.
 */
public class ScreenManager extends DialogScreen {

    public boolean busy;

    public Screen getTop() {
        return null;
    }

    public void setState(int state) {
    }
}
