package unnamed;

public class WebResources {
}
