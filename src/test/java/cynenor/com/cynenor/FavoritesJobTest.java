/*
 * Robolectric test that seeds the app's external files folder with a PNG picture, a file of
 * unknown type, a PDF and a subfolder, then drives the favourites screen through listing,
 * thumbnails, the full-size picture viewer, saving to the gallery, opening in another app,
 * deleting and going back. receive() writes each file and gives it its own modification time, so
 * the list order can be checked. confirm() answers whichever alert dialog opened last. The shadow
 * application records the broadcasts and started activities that the assertions read back.
 */
package cynenor.com.cynenor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.Activity.ConsumerFavoritesActivity;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14, J22: the files received into the app's files folder are listed, opened, saved and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesJobTest {
    /**
     * Shadow of the test application, read for the broadcasts sent and the activities started by
     * the screen under test.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * The app's external files folder, where receive() writes every file this test uses.
     */
    private final File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    /** A file received at the given minute. */
    private File receive(String name, int minute) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG names get a real 300x200 blue bitmap that the screen can decode for its
            // thumbnail and viewer; any other name gets its own name's bytes as content.
            if (name.endsWith(".png")) {
                Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.BLUE);
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(name.getBytes());
            }
        }
        // Each file's time is the base plus one minute per step: report.pdf at minute 3 is 180000
        // ms past the base and photo.png at minute 1 only 60000 ms, so the newest-first list puts
        // report.pdf at 0 and photo.png at 2.
        file.setLastModified(1700000000000L + minute * 60000L);
        return file;
    }

    private static String name(ListView list, int position) {
        // getChildAt indexes only the rows laid out on screen, which here covers all three rows.
        return ((TextView) list.getChildAt(position).findViewById(R.id.file_name)).getText().toString();
    }

    private void confirm() {
        // Lets the dialog appear before its button is looked up.
        Engine.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action finish before the caller asserts on its result.
        Engine.idle();
    }

    @Before
    public void freshProcess() {
        JobTests.freshProcess();
    }

    @Test
    public void receivedFilesAreListedOpenedSavedAndDeleted() throws Exception {
        // Reports all 1000 blocks of the data directory as free and available, so a free-space
        // query there does not block the save.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        receive("photo.png", 1);
        receive("notes.zzq", 2);
        File report = receive("report.pdf", 3);
        // A subfolder sits beside the three files; the count of 3 below shows that folders are not
        // listed.
        new File(folder, "voices").mkdir();
        ConsumerFavoritesActivity favorites = Robolectric.buildActivity(ConsumerFavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favorites_file_list);
        assertEquals(3, list.getCount());
        assertEquals("report.pdf", name(list, 0));
        assertEquals("photo.png", name(list, 2));
        ImageView icon = list.getChildAt(0).findViewById(R.id.file_icon);
        assertEquals(R.drawable.ic_file_document, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = list.getChildAt(2).findViewById(R.id.file_icon);
        // The list thumbnail is scaled to 130 pixels wide, while the viewer below shows the full
        // 300-pixel bitmap.
        assertEquals(130, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // A picture opens in the viewer, whose long press saves it to the gallery.
        shadowOf(list).performItemClick(2);
        ImageView viewer = favorites.findViewById(R.id.favorites_image_view);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorites_picture_Layout).getVisibility());
        assertEquals(300, ((BitmapDrawable) viewer.getDrawable()).getBitmap().getWidth());
        viewer.performLongClick();
        confirm();
        assertEquals(favorites.getString(R.string.save_to_ablum), ShadowToast.getTextOfLatestToast());
        // The last broadcast sent asks the media scanner to index the saved copy, and its path
        // must point to an existing file.
        Intent scan = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).isFile());
        favorites.findViewById(R.id.favorites_close_image).performClick();

        // Another file opens in a viewer app through the FileProvider; an unknown type does not.
        shadowOf(list).performItemClick(0);
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The PDF is shared as a content URI under the app's FileProvider authority, with its MIME
        // type taken from the .pdf extension.
        assertEquals("content://cynenor.com.cynenor.fileprovider/files/report.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // The .zzq extension maps to no known type, so a toast is shown instead of starting a
        // viewer.
        shadowOf(list).performItemClick(1);
        assertEquals(favorites.getString(R.string.unsupport_type), ShadowToast.getTextOfLatestToast());

        // A long press deletes, once confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        assertFalse(report.exists());
        assertEquals(2, list.getCount());

        // Going back starts the capture screen and finishes this one.
        favorites.findViewById(R.id.backText).performClick();
        assertEquals(CaptureActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(favorites.isFinishing());
    }
}
