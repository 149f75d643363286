package cynenor.com.cynenor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.MainActivity;
import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: launches MainActivity as the launcher does, with the stand-ins running, and follows it
 * to the screen it opens. start() writes that screen to target/screens/start.png and prints its
 * visible texts (README: mvn -B test -Dtest=StartApp#start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Intent launch() {
        // Started before the activity so that the start finds the service already running.
        Service.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three seconds of looper time let the start's delayed posts run; if nothing was started
        // the result is null, and the caller's getComponent then fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        // The user grants the permissions that the scanner asks for at its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent next = launch();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        Activity front = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = front.getWindow().getDecorView();
        // The decor view has its laid-out size after setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so it is resolved against the directory the tests run in.
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen: " + front.getClass().getSimpleName() + " (" + out + ")" + texts);
    }

    @Test
    public void savedAccountWithoutAutoLoginOpensLogin() {
        // Only the account is saved; auto-login is never set here.
        AppPreferences.saveLogin(RuntimeEnvironment.getApplication(), "2000001", "alice01");
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first in child order and puts each non-empty text on its own
     * indented line; a view that isn't VISIBLE is skipped together with all its children.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
