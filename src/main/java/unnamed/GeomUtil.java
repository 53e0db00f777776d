package unnamed;

public class GeomUtil {
}
