package unnamed;

/**
 * Lets the user pick a folder through the file system and reports it to a HeaderSetter as
 * (parent, folder name).
 */
public final class FileBrowser {

    private DisplayCanvas canvas;

    public FileBrowser(DisplayCanvas canvas) {
        this.canvas = canvas;
    }

    public final void open(HeaderSetter listener, String title) {
    }
}
