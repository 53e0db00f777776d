package unnamed;

public class AlarmTask {
}
