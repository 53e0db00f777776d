package unnamed;

public class DialogScreen extends Screen {
}
