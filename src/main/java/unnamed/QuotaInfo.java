package unnamed;

import java.util.Vector;

/**
 * The reply to a message-count poll: status is the new push mode, entries hold "Name=n" byte
 * strings, and codes holds one result code per entry (0 = ok).
 */
public final class QuotaInfo {
    public int status;
    public Vector entries;
    public short[] codes;
}
