/*
 * Callback that receives two strings, aDn and aRemoteIP, and is registered through PhoneService.
 */
package us.talnevel.sdk;

public interface CallStatisticListener {
	void callStatisticUpdated(String aDn, String aRemoteIP);
}
