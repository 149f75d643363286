package us.talnevel.sdk;

/**
 * Receives the HTTP status, the curl result code and a reason text.
 */
public interface HttpRequestListener {
	void onRequestDone(int httpStatus, int curlResult, String reason);
}
