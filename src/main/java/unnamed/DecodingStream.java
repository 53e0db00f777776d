package unnamed;

public class DecodingStream extends java.io.InputStream {
}
