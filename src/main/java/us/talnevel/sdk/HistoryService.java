/*
 * Exposes the native call history: setup, listener registration, log and missed-count reads, and
 * deletion. Creating an instance starts a loop that calls nativeIterate every 100 ms on the
 * creating thread's looper.
 */
package us.talnevel.sdk;

import android.os.Handler;

import java.util.ArrayList;

public class HistoryService {
	private static HistoryService mInstance = null;
	
	private Handler mHandler = null;
	
	/**
	 * new Handler() binds to the current thread's Looper and throws if that thread has none. The
	 * constructor is public, so each new instance starts its own loop, while getInstance shares a
	 * single instance.
	 */
	public HistoryService() {
		mHandler = new Handler();
		startIterate();
	}
	
	public static HistoryService getInstance() {
		if (mInstance == null) {
			mInstance = new HistoryService();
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
	
	public void setHistoryServiceListener(HistoryServiceListener aListener) {
		nativeSetHistoryServiceListener(aListener);
	}
	
	public void clearAllLogs() {
		nativeClearAllLogs();
	}
	
	/**
	 * A null log is ignored.
	 */
	public void removeCallLog(CallLog aLog) {
		if (aLog != null) {
			nativeRemoveCallLog(aLog);
		}
	}
	
	public void init(String aPath, int aFlags) {
        nativeInit(aPath, aFlags);
	}
	
	public int getMissedCount() {
		return nativeGetMissedCount();
	}
	public ArrayList<CallLog> getCallLogs() {
            return nativeGetCallLogs();
	}
	
	private static native void nativeInit(String aPath, int aFlags);
	private static native void nativeIterate();
	private static native void nativeSetHistoryServiceListener(HistoryServiceListener aListener);
	private static native void nativeClearAllLogs();
	private static native void nativeRemoveCallLog(CallLog aLog);
	private static native int nativeGetMissedCount();
        private static native ArrayList<CallLog> nativeGetCallLogs();
}
