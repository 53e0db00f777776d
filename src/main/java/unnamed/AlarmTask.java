package unnamed;

/**
 * A timer for the Scheduler: it fires delay ms after it is scheduled, then every period ms,
 * repeat times in all (a negative repeat fires until cancelled). Each firing calls
 * listener.onTimer(id, this). url, sessionKey, tabId and baseUrl say what the firing loads.
 */
public final class AlarmTask {
    public final int id;
    public final byte kind;
    public final int delay;
    public final int period;
    public final AppListener listener;
    public String url;
    public String sessionKey;
    public String tabId;
    public String baseUrl;
    public boolean autoFetch;
    public boolean urgent;

    /** Firings left; negative means no limit. */
    int repeat;
    /** When the next firing is due, in ms. */
    long nextTime;

    public AlarmTask(int id, byte kind, int delay, int period, int repeat, AppListener listener) {
        this.id = id;
        this.kind = kind;
        this.delay = delay;
        this.period = period;
        this.repeat = repeat;
        this.listener = listener;
    }
}
