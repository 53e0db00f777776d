package unnamed;

public class Response {
}
