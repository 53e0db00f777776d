package unnamed;

public class UpdateResponse {
}
