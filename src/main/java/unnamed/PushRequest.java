package unnamed;

/**
 * A message-count poll as sent to the broker ("SPush" envelope): the client fields, the QCookie,
 * the push mode (pushTarget) and the msids polled (pushPayload).
 */
public final class PushRequest {
    public String deviceId;
    public String version;
    public int kind;
    public int channel;
    public String sessionToken;
    public String extra;
    public String cookie;
    public int pushTarget;
    public short[] pushPayload;
}
