package unnamed;

public class DebugConfig {
}
