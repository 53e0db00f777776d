package unnamed;

/**
 * A file attached to a request for upload: the open file handle (-1 = closed) and its size.
 */
public class NetConnection {
    public int handle = -1;
    public int fileSize;
}
