package unnamed;

public class SelectOption {
}
