package unnamed;

public class GlobalGeom {
}
