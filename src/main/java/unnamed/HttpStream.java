package unnamed;

public class HttpStream {
}
