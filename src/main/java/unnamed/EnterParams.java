package unnamed;

public class EnterParams {
}
