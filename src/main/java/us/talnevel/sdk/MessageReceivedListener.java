/*
 * Callback with two methods, each receiving the sender and the text.
 */
package us.talnevel.sdk;

public interface MessageReceivedListener {
	void onMessageReceived(String from, String message);
	void onCommandReceived(String from, String message);
}
