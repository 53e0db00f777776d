package unnamed;

public class PushRequest {
}
