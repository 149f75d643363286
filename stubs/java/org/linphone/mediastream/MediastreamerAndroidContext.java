/*
 * Stand-in for linphone's mediastreamer Android context (org.linphone.mediastream), a vendor
 * library that can't be had here. It only keeps the context that CoreService hands over.
 */
package org.linphone.mediastream;

import android.content.Context;

public class MediastreamerAndroidContext {
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }
}
