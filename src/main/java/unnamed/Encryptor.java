package unnamed;

public class Encryptor {
}
