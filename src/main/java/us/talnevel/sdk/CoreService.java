/*
 * Signs in to the native core and hands out the phone, message and IMP services, each created on
 * first request and then reused. signIn prepares the Android context and pushes the extra
 * parameters one pair at a time before calling the native sign-in. Its first call also starts a
 * loop on the main thread that drives the native core through nativeIterate every 100 ms. The
 * static initializer loads the native libraries when the class is first used.
 */
package us.talnevel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.linphone.mediastream.MediastreamerAndroidContext;

public class CoreService {
	private static CoreService mInstance = null;
	
	private PhoneService mPhoneService = null;
	private MessageService mMessageService = null;
	private IMPService mIMPService = null;
	
	private Handler mHandler = null;
	
	private CoreService() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static CoreService getInstance() {
		if (mInstance == null) {
			mInstance = new CoreService();
		}
		
		return mInstance;
	}
	
	public PhoneService getPhoneService() {
		if (mPhoneService == null) {
			mPhoneService = new PhoneService();
		}
		return mPhoneService;
	}
	
	public MessageService getMessageService() {
		if (mMessageService == null) {
			mMessageService = new MessageService();
		}
		return mMessageService;
	}
	
	public IMPService getIMPService() {
		if (mIMPService == null) {
			mIMPService = new IMPService();
		}
		return mIMPService;
	}
	
	/**
	 * All three strings must be non-null, since isEmpty is called on each, and an empty string
	 * reaches native code as null. The params map is not passed to nativeSignIn itself: its pairs
	 * go through nativeAddParamPair first, and the map argument sent is null.
	 */
	public void signIn(String aDid, String aPassword, String aLocalIp, CoreStatusListener aListener, 
			Map<String, String> params, Context aContext) {
		String did = aDid;
		if (did.isEmpty()) {
			did = null;
		}
		
		String password = aPassword;
		if (password.isEmpty()) {
			password = null;
		}
		
		String localIp = aLocalIp;
		if (localIp.isEmpty()) {
			localIp = null;
		}
		
		// The context and power manager are set before the native sign-in so that they are already
		// in place when it runs.
		setContext(aContext);
		
		traversalMap(params); 

		nativeSignIn(did, password, localIp, aListener, null);
		
		// The handler doubles as a flag: only the first signIn starts the iterate loop, so
		// repeated sign-ins add no extra loops.
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
			startIterate();
		}
	}
	
	public void reconnect(){
		nativeReconnect();
	}
	
	public void signOut() {
		nativeSignOut();
	}
	
	public void registerRefresh() {
		nativeRegisterRefresh();
	}
	
	public void enableKeepalive(boolean aEnable){
		nativeEnableKeepalive(aEnable);
	}
	
	public Common.CoreStatus getCoreStatus(){
		return nativeGetCoreStatus();
	}

	public void setDebugMode(boolean aEnable, String aPath) {
		nativeSetDebugMode(aEnable, aPath);
	}
	
	/**
	 * The runnable reposts itself after each nativeIterate, so the native core is driven every 100
	 * ms on the main looper with nothing here that stops it.
	 */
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
	
	private void setContext(Context aContext) {
		MediastreamerAndroidContext.setContext(aContext);

		Object power = aContext.getSystemService(Context.POWER_SERVICE);
		nativeSetPowerManager(power);
	}
	
	/**
	 * A null or empty map sends nothing; otherwise each entry is sent as its key and value
	 * strings.
	 */
	private void traversalMap(Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			Iterator<Entry<String, String>> entries = params.entrySet().iterator();
			Entry<String, String> temp = null;
			String key = null;
			String value = null;
			while (entries.hasNext()) {
				temp = entries.next();
				key = temp.getKey().toString();
				value = temp.getValue().toString();
				nativeAddParamPair(key, value);
			}	
		}
	}
	
	private static native void nativeSignIn(String aDid, String aPassword, String aLocalIP, CoreStatusListener aListener, Map<String, String> params);
	private static native void nativeReconnect();
	private static native void nativeSignOut();
	private static native void nativeRegisterRefresh();
	private static native void nativeEnableKeepalive(boolean aEnable);
	private static native Common.CoreStatus nativeGetCoreStatus();
	private static native void nativeSetDebugMode(boolean aEnable, String aPath);
	
	private static native void nativeIterate();
	
	private static native void nativeSetPowerManager(Object aPowerManager);
	
	private static native void nativeAddParamPair(String aKey, String aValue);
	
	static {
		System.loadLibrary("crypto");
		System.loadLibrary("curl");
		System.loadLibrary("ssl");
		System.loadLibrary("bctoolbox-armeabi-v7a");
		System.loadLibrary("ffmpeg-linphone-armeabi-v7a");
		System.loadLibrary("ortp-armeabi-v7a");
		System.loadLibrary("mediastreamer_base-armeabi-v7a");
		System.loadLibrary("mediastreamer_voip-armeabi-v7a");
		System.loadLibrary("linphone-armeabi-v7a");
		System.loadLibrary("justeksdk_so");
	}
}
