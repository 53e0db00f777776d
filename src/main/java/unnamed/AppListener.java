package unnamed;

/**
 * Receives the alarms of a Scheduler; id is the AlarmTask's id.
 */
public interface AppListener {

	public void onTimer(int id, AlarmTask task);
}
