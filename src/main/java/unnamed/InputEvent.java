package unnamed;

/**
 * One key or pointer event. Type 257 is a key press, 260/261/262 are pointer pressed, dragged
 * and released. For a key, x holds the key code; for the pointer, x and y hold the position.
 */
public final class InputEvent {

    private int type;
    public int x;
    public int y;

    public InputEvent(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public final int getType() {
        return type;
    }
}
