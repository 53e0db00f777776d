package unnamed;

public interface AppListener {
}
