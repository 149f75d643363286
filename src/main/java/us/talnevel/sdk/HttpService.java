/*
 * Sends GET and POST requests through native code, with results delivered to a listener, and
 * encodes strings natively. Each instance polls nativeIterate every 100 ms on the constructing
 * thread's looper.
 */
package us.talnevel.sdk;

import android.os.Handler;

public class HttpService {
	private static HttpService mInstance = null;
	
	private Handler mHandler = null;
	
	public HttpService() {
		mHandler = new Handler();
		
		startIterate();
	}
	
	public static HttpService getInstance() {
		if (mInstance == null) {
			mInstance = new HttpService();
		}
		
		return mInstance;
	}
	
	private void startIterate() {
		Runnable iterateRun = new Runnable() {
			@Override
			public void run() {
				nativeIterate();
				mHandler.postDelayed(this, 100);
			}
		};
		
		mHandler.postDelayed(iterateRun, 100);
	}
	
	/**
	 * A null or empty URL returns -1 without calling native code; otherwise the native return
	 * value is passed through, and makePostRequest follows the same rule.
	 */
	public int makeRequest(String aUrl, HttpRequestListener aListener) {
		if (aUrl != null && !aUrl.isEmpty()) {
			return nativeMakeRequest(aUrl, aListener);
		}
		return -1;
	}
	
	public int makePostRequest(String aUrl, String aBody, 
									HttpRequestListener aListener) {
		if (aUrl != null && !aUrl.isEmpty()) {
			return nativeMakePostRequest(aUrl, aBody, aListener);
		}
		return -1;
	}
	
	/**
	 * Null input returns an empty string without calling native code.
	 */
	public String encData(String aData) {
		if (aData == null) {
			return "";
		}
		
		return nativeEncData(aData);
	}
	
	private static native void nativeIterate();
	private static native String nativeEncData(String aData);
	private native int nativeMakeRequest(String aUrl, HttpRequestListener aListener);
	private native int nativeMakePostRequest(String aUrl, String aBody, HttpRequestListener aListener);
}
