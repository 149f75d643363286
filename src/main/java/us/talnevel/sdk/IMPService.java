/*
 * Thin wrapper whose two methods pass their arguments unchanged to instance native methods. One
 * sets up the service with server IP, port and aEncrypt strings, and the other registers the
 * received-message listener.
 */
package us.talnevel.sdk;

public class IMPService {
	
	public void initIMPService(String aServerIp, String aServerPort, String aEncrypt) {
		nativeInitIMPService(aServerIp, aServerPort, aEncrypt);
	}
	
	public void setIMPMessageReceivedListener(IMPMessageReceivedListener aListener) {
		nativeSetIMPMessageReceivedListener(aListener);
	}
	
	private native void nativeInitIMPService(String aServerIp, String aServerPort, String aEncrypt);
	private native void nativeSetIMPMessageReceivedListener(IMPMessageReceivedListener aListener);
}
