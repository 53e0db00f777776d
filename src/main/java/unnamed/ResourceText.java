package unnamed;

public class ResourceText {
}
