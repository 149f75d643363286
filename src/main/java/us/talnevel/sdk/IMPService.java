package us.talnevel.sdk;

/**
 * Both calls pass their arguments to native code unchecked, and the port is given as a string.
 */
public class IMPService {
	
	public void initIMPService(String aLocalIp, String aDnGroup, String aPort) {
		nativeInitIMPService(aLocalIp, aDnGroup, aPort);
	}
	
	public void setIMPMessageReceivedListener(IMPMessageReceivedListener aListener) {
		nativeSetIMPMessageReceivedListener(aListener);
	}
	
	private native void nativeInitIMPService(String aLocalIp, String aDnGroup, String aPort);
	private native void nativeSetIMPMessageReceivedListener(IMPMessageReceivedListener aListener);
}
