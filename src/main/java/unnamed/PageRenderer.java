package unnamed;

public class PageRenderer {
}
