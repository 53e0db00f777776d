package unnamed;

public class Attachment {
}
