/*
 * Forwards outgoing messages and the registration of the receive listener unchanged to native
 * methods, with no argument checks on the Java side.
 */
package us.talnevel.sdk;

public class MessageService {
	
	public void sendMessage(String aTo, String aMessage) {
		nativeSendMessage(aTo, aMessage);
	}
	
	public void setMessageReceivedListener(MessageReceivedListener aListener) {
		nativeSetMessageReceivedListener(aListener);
	}
	
	private native void nativeSendMessage(String aTo, String aMessage);
	private native void nativeSetMessageReceivedListener(MessageReceivedListener aListener);
}
