package unnamed;

public class CookieStore {
}
