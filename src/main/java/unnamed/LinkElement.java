package unnamed;

public class LinkElement extends Element {
}
