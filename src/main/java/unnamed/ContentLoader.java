package unnamed;

public class ContentLoader {
}
