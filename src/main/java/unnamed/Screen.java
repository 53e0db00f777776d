package unnamed;

public abstract class Screen {
}
