package unnamed;

public class PathUtils {
}
