package unnamed;

public class MenuItem {
}
