package unnamed;

public class InputElement extends Element {
}
