package unnamed;

/**
 * A screen that can hold an open menu and a message box above its content.
 */
public class DialogScreen extends Screen {

    public MenuList menu;
    public MessageBox dialog;
}
