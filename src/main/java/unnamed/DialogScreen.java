package unnamed;

/**
 * A screen that can hold an open menu and a message box above its content. The canvas paints
 * them after the screen, and while one is open it takes the input.
 */
public class DialogScreen extends Screen {

    public MenuList menu;
    public MessageBox dialog;
}
