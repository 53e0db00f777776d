package unnamed;

public class RpcBuffer {
}
