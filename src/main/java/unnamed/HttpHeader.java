package unnamed;

public class HttpHeader {
}
