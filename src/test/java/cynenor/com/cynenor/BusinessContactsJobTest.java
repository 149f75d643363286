/*
 * Tests the list of businesses saved by earlier scans, seeded as a JSON array in shared
 * preferences before any screen starts. One test opens the list and edits an entry through the
 * editor screen. It then deletes an entry by a confirmed long press and taps the entry left, which
 * signs in by its stored link and starts a call. After the delete, the stored array is read back
 * to show that the change was written and not only shown. A second test checks that back returns
 * to the scanner.
 */
package cynenor.com.cynenor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;


import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.Activity.ConsumerContactActivity;
import cynenor.com.cynenor.Activity.EditInfoActivity;
import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.helper.InfoCache;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21, J22: the businesses that earlier scans saved are listed, edited, deleted and called. */
@RunWith(RobolectricTestRunner.class)
public class BusinessContactsJobTest {
    /**
     * The shadow records every activity the app starts; getNextStartedActivity removes each one it
     * returns.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void savedByEarlierScans() {
        // A fresh process, whose InfoCache reads what two earlier scans saved.
        JobTests.freshProcess();
        // Written with commit, which is synchronous, before the screen is built, so its first load
        // sees both entries; array order is list order, first entry at 0 and second at 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).edit()
                .putString("BUSINESS_INFO", "[{\"businessName\":\"Green Leaf Tea\",\"content\":\"Open 9:00-21:00\","
                        + "\"link\":\"https://www.service.example:8443/service?business=tea01\"},"
                        + "{\"businessName\":\"City Clinic\",\"content\":\"Ask for Dr. Li\","
                        + "\"link\":\"https://www.service.example:8443/service?business=clinic02\"}]").commit();
    }

    private static String row(ListView list, int position, int id) {
        // getChildAt indexes rows that are laid out, so it matches the adapter position only while
        // the list is unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void savedBusinessesAreEditedDeletedAndCalled() {
        ActivityController<ConsumerContactActivity> controller = Robolectric.buildActivity(ConsumerContactActivity.class).setup();
        ConsumerContactActivity contacts = controller.get();
        ListView list = contacts.findViewById(R.id.contact_list);
        assertEquals(2, list.getCount());
        assertEquals("City Clinic", row(list, 1, R.id.businessName));
        assertEquals("Ask for Dr. Li", row(list, 1, R.id.businessContent));

        // The edit icon opens the editor; done saves the new text, shown back in the list.
        list.getChildAt(0).findViewById(R.id.edit_icon).performClick();
        // The editor is built from the intent that the edit icon started, so it opens on the first
        // entry.
        EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, app.getNextStartedActivity()).setup().get();
        assertEquals("Green Leaf Tea", ((TextView) editor.findViewById(R.id.shopName)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_info)).setText("Closed on Mondays");
        editor.findViewById(R.id.done).performClick();
        assertTrue(editor.isFinishing());
        // The list shows the edited text only after a pause and resume, and populateItems lays the
        // rows out again so getChildAt reads the new text.
        controller.pause().resume();
        shadowOf(list).populateItems();
        assertEquals("Closed on Mondays", row(list, 0, R.id.businessContent));

        // A long press deletes, once confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Engine.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.idle();
        assertEquals(1, list.getCount());
        String saved = contacts.getSharedPreferences("SHAREDNAME", Context.MODE_PRIVATE).getString("BUSINESS_INFO", "");
        // The stored JSON is also the failure message, so a failed check shows what was written.
        assertTrue(saved, saved.contains("Closed on Mondays") && !saved.contains("City Clinic"));

        // A tap logs in by the stored link and, behind the licence check, calls the business.
        Engine.acceptSignIn();
        shadowOf(list).performItemClick(0);
        // The sign-in and the check before the call run asynchronously; peek waits without taking
        // the start, which the next line reads.
        Engine.idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent call = app.getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("2000010", call.getStringExtra("_address"));
        // The list screen must finish once the call screen starts.
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void backOpensTheScannerAgain() {
        ConsumerContactActivity contacts = Robolectric.buildActivity(ConsumerContactActivity.class).setup().get();
        contacts.onBackPressed();
        // Back must start the scanner and finish the list screen.
        assertEquals(CaptureActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(contacts.isFinishing());
    }
}
