/*
 * Application subclass that keeps a static reference to itself so other code can reach the
 * application context and a main-thread handler without being passed a Context. onCreate stores
 * that reference, runs setup, starts the log collector in the cache directory, and registers
 * lifecycle callbacks whose counter drives isInBackground. getInstance returns null until onCreate
 * has run.
 */
package cynenor.com.cynenor;

import a.a.a.a.c;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cynenor.com.cynenor.Log.LogCollector;

import java.util.ArrayList;

public class App extends Application {
    /**
     * Set in onCreate; static helpers here, in AppPreferences and in AudioUtils read it, so they
     * only work after onCreate.
     */
    private static App instance;
    /**
     * Bound to the main looper when the class loads, so every Runnable passed to postDelayed runs
     * on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ArrayList<String> scannedDemoCodes = new ArrayList<String>();
    /**
     * Activities between onStart and onStop, e.g. start A (1), start B (2), stop A (1), stop B
     * (0), which sets inBackground.
     */
    private int startedActivityCount = 0;
    private boolean inBackground = false;

    public boolean isInBackground() {
        return inBackground;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        c.a(this, new com.a.a.a_2());
        LogCollector.getInstance().start(getCacheDir().getAbsolutePath());
        // Lifecycle callbacks exist only from API 14; on older devices inBackground stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Count started activities to tell when the app goes to the background
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Android starts the next activity before stopping the previous one, so moving
                    // between screens does not let the count reach zero.
                    startedActivityCount++;
                    if (startedActivityCount != 0) {
                        inBackground = false;
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    startedActivityCount--;
                    if (startedActivityCount == 0) {
                        inBackground = true;
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }

    }

    public static synchronized Context getContext() {
        if (instance == null) {
            Log.w("App", "the context is null");
        }
        return instance.getApplicationContext();
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Returns false without posting for a null Runnable; otherwise it returns the Handler's
     * result, with the delay in milliseconds.
     */
    public boolean postDelayed(Runnable r, long delay) {
        return r != null ? mainHandler.postDelayed(r, delay) : false;
    }
}
