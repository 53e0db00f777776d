package unnamed;

/**
 * Information that comes with a loaded page: a status code, a message for the user and the raw
 * page bytes.
 */
public final class Attachment {

	public int code;
	public String message;
	public byte[] data;
}
