/*
 * Callback with no arguments, registered through IMPService.setIMPMessageReceivedListener.
 */
package us.talnevel.sdk;

public interface IMPMessageReceivedListener {
	void receivedMessage();
}
