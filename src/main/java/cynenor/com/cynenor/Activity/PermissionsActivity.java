/*
 * Subclasses supply the permissions to enforce through getRequiredPermissions, which is read once
 * in onCreate. From Android M up, each resume checks whether any of them is missing. The first
 * resume asks the system directly. Later resumes show a PermissionDialog listing the groups the
 * system wants explained. The dialog's buttons come back through the listener methods: open this
 * app's settings page, close the screen, or ask again. A request result with code 0 in which every
 * permission was granted reaches the subclass as onPermissionsResolved(true).
 */
package cynenor.com.cynenor.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.dialog.PermissionDialog;
import cynenor.com.cynenor.helper.PermissionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionsActivity extends BaseActivity
        implements StyledDialogFragment.OnDialogButtonListener,PermissionDialog.PermissionListener {

    public static final String[] BASE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * MainActivity checks this pair on a pad before it opens the result screen.
     */
    public static final String[] PHONE_CONTACT_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE};

    public String[] permissions;
    private PermissionDialog rationaleDialog;
    /**
     * Counts resumes since creation, but only on Android M and up. The first resume asks for
     * permissions directly, and every later one goes the rationale route.
     */
    private int resumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getRequiredPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resumeCount += 1;
            PermissionHelper permissionHelper = new PermissionHelper(this);
            if (permissionHelper.isAnyPermissionMissing(permissions)) {
                // if a required permission is missing
                if (resumeCount > 1) {
                    // Copied into a list so contains() can test which groups this subclass
                    // actually needs.
                    List<String> permissionList = new ArrayList<>(Arrays.asList(permissions));
                    List<String> rationaleList = new ArrayList<>();
                    if (permissionList.contains(Manifest.permission.CAMERA)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        rationaleList.add(getString(R.string.permission_camera));
                    }
                    if (permissionList.contains(Manifest.permission.RECORD_AUDIO)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        rationaleList.add(getString(R.string.permission_record_audio));
                    }
                    // Phone state and calling share one rationale string, so either one adds a
                    // single entry.
                    if ((permissionList.contains(Manifest.permission.READ_PHONE_STATE)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                    )|| (permissionList.contains(Manifest.permission.CALL_PHONE)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))) {
                        rationaleList.add(getString(R.string.permission_phone));
                    }
                    if (permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        rationaleList.add(getString(R.string.permission_storage));
                    }
                    if (permissionList.contains(Manifest.permission.READ_CONTACTS)
                            && this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        rationaleList.add(getString(R.string.permission_contact));
                    }
                    // An empty list means the system wants no rationale for any missing
                    // permission, so nothing is shown on this resume.
                    if (rationaleList.size() > 0) {
                        // A new dialog is built on each qualifying resume, and onPause dismisses
                        // it.
                        rationaleDialog = new PermissionDialog(this, rationaleList);
                        rationaleDialog.setListener(this);
                        if (rationaleDialog.isShowing()) {
                            rationaleDialog.dismiss();
                        }
                        rationaleDialog.show();
                    }
                }
                else {
                    // Request code 0 is the only code this class uses, and
                    // onRequestPermissionsResult checks for it.
                    ActivityCompat.requestPermissions(this, permissions, 0);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The settings screen opened by onConfirm pauses this activity. When the user returns,
        // onResume checks the permissions again and may show a fresh dialog.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
        }
    }

    protected abstract void onPermissionsResolved(boolean allGranted);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A partial grant or an interrupted request leaves the subclass without a callback.
        if (requestCode == 0 && allGranted(grantResults)) {
            onPermissionsResolved(true);
        }
    }

    private boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        // An interrupted request delivers no results, which grants nothing.
        return grantResults.length > 0;
    }

    @Override
    public void onConfirm() {
        Intent detailsIntent = new Intent();
        detailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Points the settings screen at this app's own package.
        detailsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(detailsIntent);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onRequest() {
        // Asks again for the same set with code 0, so the result takes the usual path.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    protected abstract String[] getRequiredPermissions();
}
