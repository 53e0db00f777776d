package unnamed;

public class FileOps {
}
