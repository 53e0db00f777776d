package unnamed;

public class AppState2 {
}
