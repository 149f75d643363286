package cynenor.com.cynenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.Activity.ConsumerContactActivity;
import cynenor.com.cynenor.Activity.ConsumerFavoritesActivity;
import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.PermissionsActivity;
import cynenor.com.cynenor.Activity.SettingActivity;
import cynenor.com.cynenor.helper.InfoCache;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: a business's QR code, seen by the camera or picked from the album, signs in and calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanJobTest {
    private static final String TEA = "https://www.service.example:8443/service?business=tea01";
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private CaptureActivity scanner;

    @Before
    public void openScanner() {
        // A fresh process: no sign-out left pending by an earlier scan, no business saved, no
        // screen of an earlier test listening to the SIP status.
        JobTests.freshProcess();
        app.grantPermissions(PermissionsActivity.BASE_PERMISSIONS);
        scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        surface(false);
    }

    /** The system (re)creates the preview surface; the scanner opens the camera on it. */
    private void surface(boolean destroyedFirst) {
        SurfaceView preview = scanner.findViewById(R.id.capture_preview);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            if (destroyedFirst) {
                callback.surfaceDestroyed(preview.getHolder());
            }
            callback.surfaceCreated(preview.getHolder());
        }
    }

    private Camera camera() {
        return ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * The camera hands one NV21 preview frame, white with the QR code of text (if any) in its
     * middle, to the callback asked for, and forgets that callback as a one-shot one.
     */
    private void frame(String text) throws Exception {
        Point size = scanner.getCameraManager().getPreviewSize();
        byte[] nv21 = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        if (text != null) {
            BitMatrix code = qr(text, 160);
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    nv21[((size.y - 160) / 2 + y) * size.x + (size.x - 160) / 2 + x] = (byte) (code.get(x, y) ? 0 : 0xff);
                }
            }
        }
        Camera camera = camera();
        shadowOf(camera).invokePreviewCallback(nv21);
        camera.setOneShotPreviewCallback(null);
    }

    /** The user picks, with the album button, a gallery picture with the QR code of text (if any). */
    private void pick(String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix code = qr(text, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    picture.setPixel(100 + x, 100 + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // The picture is in the gallery: MediaStore names its file, where the picture is written.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "code.png");
        Uri picked = scanner.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor entry = scanner.getContentResolver().query(picked, null, null, null, null)) {
            entry.moveToFirst();
            File file = new File(entry.getString(entry.getColumnIndex(MediaStore.Images.Media.DATA)));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        scanner.findViewById(R.id.album).performClick();
        Intent request = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The business's call starts: InCallActivity dials its dest, and the scanner is gone. */
    private void assertCallsTea() {
        Engine.idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent call = app.getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("2000010", call.getStringExtra("_address"));
        assertTrue(scanner.isFinishing());
        assertEquals("Green Leaf Tea", InfoCache.getInstance().getBusinessList().get(0).getBusinessName());
    }

    @Test
    public void cameraScanOfABusinessCodeCallsIt() throws Exception {
        assertTrue(shadowOf(camera()).isPreviewing());
        Engine.acceptSignIn();
        frame(null);
        // A frame without a code asks for the next one.
        Engine.idleUntil(() -> ReflectionHelpers.getField(shadowOf(camera()), "previewCallback") != null);
        frame(TEA);
        assertCallsTea();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void albumPictureOfABusinessCodeCallsIt() throws Exception {
        Engine.acceptSignIn();
        pick(TEA);
        assertCallsTea();
    }

    /** The error dialog tells message; its OK opens the camera again on the new surface. */
    private void assertError(int message) {
        Engine.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scanner.getString(message), shadowOf(dialog).getTitle());
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.idle();
        surface(true);
        assertTrue(scanner.getCameraManager().isOpen());
    }

    @Test
    public void failedScansTellWhyAndScanAgain() throws Exception {
        pick(null);
        assertError(R.string.wrong_photo_or_fuzzy_photo);
        frame("https://www.service.example:8443/service?business=nobody");
        assertError(R.string.for_scan_safe);
        // Nothing serves on that port.
        frame("https://www.service.example:8444/service?business=tea01");
        assertError(R.string.connect_fail);
        // The engine's licence check refuses the sign-in.
        frame(TEA);
        assertError(R.string.registration_failed);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void anErrorsOkScansAgainOnTheSameSurfaceWithAllControlsAndARefusedSignInIsSignedOutOnce() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        scanner = controller.get();
        surface(false);
        frame(TEA);
        Engine.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.idle();
        // The preview surface is still there: no new one comes, the camera opens again on it.
        assertTrue(scanner.getCameraManager().isOpen());
        for (int control : new int[] {R.id.album, R.id.flashLight, R.id.setting}) {
            assertTrue(scanner.findViewById(control).isClickable());
        }
        // The sign-in the licence refused is signed out on the first return to the scanner (the
        // error dialog again), not on every return.
        controller.pause().stop().restart().start().resume();
        Engine.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.idle();
        ShadowAlertDialog.reset();
        controller.pause().stop().restart().start().resume();
        Engine.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private Intent click(int id) {
        scanner.findViewById(id).performClick();
        return app.getNextStartedActivity();
    }

    @Test
    public void controlsToggleTheFlashAndOpenTheirScreens() {
        shadowOf(camera().getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        ImageView flash = scanner.findViewById(R.id.flashLighter);
        click(R.id.flashLight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(1, flash.getDrawable().getLevel());
        click(R.id.flashLight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(0, flash.getDrawable().getLevel());

        assertEquals(SettingActivity.class.getName(), click(R.id.setting).getComponent().getClassName());
        assertEquals(ConsumerFavoritesActivity.class.getName(), click(R.id.favorites).getComponent().getClassName());
        assertEquals(ConsumerContactActivity.class.getName(), click(R.id.contact).getComponent().getClassName());
        assertNull(click(R.id.cancel));
        assertTrue(scanner.isFinishing());
        click(R.id.capture_container);
        click(R.id.capture_container);
        assertEquals(LoginActivity.class.getName(), click(R.id.capture_container).getComponent().getClassName());
    }
}
