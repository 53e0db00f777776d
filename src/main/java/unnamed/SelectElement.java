package unnamed;

public class SelectElement extends Element {
}
