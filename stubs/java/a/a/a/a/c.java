/*
 * Stand-in for the start of an outside crash-reporting library that App.onCreate calls as
 * c.a(context, kit). That library can't be had here; this one keeps nothing and reports nothing.
 */
package a.a.a.a;

import android.content.Context;

public class c {
    public static void a(Context context, com.a.a.a_2 kit) {
    }
}
