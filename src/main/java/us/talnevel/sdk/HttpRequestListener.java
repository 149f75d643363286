package us.talnevel.sdk;

/**
 * Receives the HTTP status, the curl result code and the response body.
 */
public interface HttpRequestListener {
	void onRequestDone(int httpStatus, int curlResult, String response);
}
