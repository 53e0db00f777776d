package unnamed;

public class FormAction {
}
