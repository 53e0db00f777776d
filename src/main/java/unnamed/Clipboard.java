package unnamed;

public class Clipboard {
}
