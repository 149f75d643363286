/*
 * A base dialog that uses the app's dialog style and provides a helper to size its window as a
 * fraction of the screen.
 */
package cynenor.com.cynenor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;

public class SizedDialog extends Dialog {

    public SizedDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * width and height are given in tenths of the screen, and 0 keeps the current value. For a
     * 1080-pixel-wide screen, width 9 gives 1080 * 9 / 10 = 972; multiplying before dividing keeps
     * integer precision. Only the first gravity value is used, and passing none leaves gravity
     * unchanged.
     */
    protected void applySize(int width, int height, int... gravity) {
        Window window = getWindow();
        if (window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        if (width != 0) {
            params.width = AppUtils.getScreenWidth() * width / 10;
        }

        if (height != 0) {
            params.height = AppUtils.getScreenHeight() * height / 10;
        }

        if (gravity.length > 0) {
            params.gravity = gravity[0];
        }

        window.setAttributes(params);
    }
}
