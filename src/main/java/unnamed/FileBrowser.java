package unnamed;

public class FileBrowser {
}
