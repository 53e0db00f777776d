package unnamed;

/**
 * What the loader hands a Browser. A download chunk uses url, content and complete. A parsed page
 * uses page, finalUrl, complete and info, and FormPage also reads fontSize, requestUrl, charset
 * and baseUrl.
 */
public final class Response {

	/** The request key a download chunk belongs to. */
	public String url;
	public byte[] content;
	public String contentType;
	/** True on the last chunk or the final parse of a page. */
	public boolean complete;

	/** The parsed page; null when nothing was parsed. */
	public DataRecord page;
	/** The address after redirects. */
	public String finalUrl;
	/** The address as requested. */
	public String requestUrl;
	public String baseUrl;
	public String charset;
	/** -1 keeps the page's current font size. */
	public byte fontSize = -1;
	public Attachment info;
}
