package unnamed;

public class DeflateOutputStream extends java.io.OutputStream {
}
