package unnamed;

public class Upload {
}
