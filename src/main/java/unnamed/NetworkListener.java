package unnamed;

import java.util.Vector;

/**
 * Receives the results of the requests sent on one HttpClient channel.
 */
public interface NetworkListener {
    /** A part of the response body arrived; the request holds it. */
    public void handleReply(HttpRequest request);
    /** The request failed with an HTTP status or an error code 6000-6005. */
    public void onRequestFailed(int code, HttpRequest request, String detail);
    /** A progress or state message (5000, 5002, 5003, 6009) with its arguments. */
    public void onResponseData(int code, HttpRequest request, Vector args);
}
