/*
 * Runs a full-screen camera screen that captures a photo or takes one picked from the gallery,
 * shows it, and uploads it, after which a download command naming the stored path goes to the
 * remote party of the current call. The camera is opened and configured in onResume, bound to the
 * surface by the SurfaceHolder callbacks, and released in onPause, onDestroy and releaseAndFinish.
 * A capture goes from takePicture through processCapturedPhoto, and a gallery pick goes through
 * onActivityResult; both fill the shared bitmap and picture_name and then switch to photo mode
 * with showPreviewUi(true). The upload button compresses the bitmap with compressForUpload and
 * starts an UploadTask, whose callbacks (onFileUploaded, onUploadFailed, onConnectionError) end in
 * handleUploadResponse and a return to live mode. The flags isFocus, cancelRequested and
 * uploadFinished are shared by the click handlers, gestures, the cancel dialog and these
 * callbacks, and decide which of them acts.
 */
package cynenor.com.cynenor.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.UploadCallback;
import cynenor.com.cynenor.helper.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.talnevel.sdk.CoreService;

public class PhotographActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, UploadCallback{
    private static final String TAG = "PhotographActivity";
    /**
     * Broadcast action that FinishReceiver listens for; receiving it cancels any upload and closes
     * the screen.
     */
    private static final String FINISH_ACTIVITY_ACTION = "FinishActivity";

    /**
     * The one open camera, or null after a release; most methods that use it call it without a
     * null check, so they rely on onResume having opened it.
     */
    private Camera camera;
    /**
     * Shared by setupCamera and setupPreviewSize; setupPreviewSize overwrites it with fresh
     * parameters before changing sizes.
     */
    private Camera.Parameters params;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    /**
     * 0 front camera
     * 1 back camera
     */
    private int cameraFlag = 1;
    /**
     * lightSwchImg shows the torch state through its image level (1 on, 0 off); pictureImg shows
     * the captured or picked photo in photo mode.
     */
    private ImageView lightSwchImg, pictureImg, cameraAlbum;
    /**
     * Torch state as shown by the icon; only updateFlashIcon writes it.
     */
    private boolean isOpenLight;
    private ImageButton mTakePhotoBtn, mSwitchCameraBtn, mUploadBtn, mBackbtn;
    /**
     * The photo being shown and uploaded, set by processCapturedPhoto or onActivityResult; it is
     * recycled when showPreviewUi(false) runs or an upload fails.
     */
    private Bitmap bitmap;
    /**
     * When checked, compressForUpload keeps more quality; showPreviewUi unchecks it on every mode
     * change.
     */
    private CheckBox chooseCheckBox;

    /** The rl upload dialog. */
    private RelativeLayout rlUploadDialog;

    /** The tv progress. */
    private TextView tvProgress;

    /** The upload finished. */
    private boolean uploadFinished;

    /** The upload response. */
    private String uploadResponse;

    /** The base64 name of the uploaded file. */
    private String uploadedFileName;

    /** The upload task. */
    private UploadTask uploadTask;

    /** The cancel requested. */
    private boolean cancelRequested;

    /**
     * Upload name: a yyyyMMddHHmmss timestamp plus ".jpg" for captures, or the last path segment
     * of a picked file; compressForUpload encodes as PNG when it contains "png" or "PNG".
     */
    private String picture_name;
    /**
     * Set only for gallery picks so that showPhotoPreview shows the image without stretching it to
     * the screen.
     */
    private boolean isFromAlbum;

    /**
     * Set by onPause when the front camera was active, and read and cleared by onResume so the
     * same camera comes back.
     */
    private boolean reopenFrontCamera;

    /**
     * Frees the pixel memory of the given bitmap and asks for a garbage collection; a null
     * argument does nothing.
     */
    private void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            bm.recycle();
            System.gc();
        }
    }

    /**
     * 1.初始化视图 2.初始化监听
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the camera screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        initViews();
        // The detector only gets touches while isFocus is true; see onTouchEvent.
        mGestureDetector = new GestureDetector(this, onGestureListener);
        // The screen starts in live mode, where taps trigger autofocus and the back button closes
        // the screen.
        isFocus = true;
        receiver = new FinishReceiver();
        // Registered here and unregistered in onDestroy, so the broadcast can close the screen at
        // any point of its lifetime.
        registerReceiver(receiver, new IntentFilter(FINISH_ACTIVITY_ACTION));
    }

    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        holder = surfaceView.getHolder();
        holder.addCallback(this);

        pictureImg = (ImageView) findViewById(R.id.image_picture);
        lightSwchImg = (ImageView) findViewById(R.id.flash_light);
        lightSwchImg.setOnClickListener(this);
        cameraAlbum = (ImageView) findViewById(R.id.camera_album);
        cameraAlbum.setOnClickListener(this);
        mTakePhotoBtn = (ImageButton) findViewById(R.id.take_photos);
        mTakePhotoBtn.setOnClickListener(this);
        mSwitchCameraBtn = (ImageButton) findViewById(R.id.mCamera_btn);
        mSwitchCameraBtn.setOnClickListener(this);
        mUploadBtn = (ImageButton) findViewById(R.id.upload_picture);
        mBackbtn = (ImageButton) findViewById(R.id.back_pgh);
        mBackbtn.setOnClickListener(this);
        rlUploadDialog = (RelativeLayout) findViewById(R.id.upload_dialog);
        tvProgress = (TextView) findViewById(R.id.progress);
        chooseCheckBox = (CheckBox) findViewById(R.id.choose_photo);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flash_light:
                // The icon is updated first because updateFlashIcon is what flips isOpenLight; the
                // torch is then set to the same new value.
                boolean turnOn = !isOpenLight;
                updateFlashIcon(turnOn);
                setTorch(turnOn);
                break;
            case R.id.camera_album:
                // The album button stays unclickable until onResume, so a second tap cannot launch
                // a second picker.
                cameraAlbum.setClickable(false);
                isFocus = false;
                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The preview stops while the picker is open. onResume opens and binds it again.
                camera.stopPreview();
                // Request code 1 is the only one that onActivityResult handles.
                startActivityForResult(albumIntent, 1);
                break;
            case R.id.mCamera_btn:
                // Capture, switch and back are blocked while the camera reopens; the Handler
                // posted below turns them back on after 1000 ms on the main thread.
                setCaptureEnabled(false);
                // cameraFlag 1 (back) switches to the front camera and marks the button selected;
                // 0 switches to the back camera.
                if (cameraFlag == 1) {
                    switchCamera(1);
                    mSwitchCameraBtn.setSelected(true);
                } else {
                    switchCamera(0);
                    mSwitchCameraBtn.setSelected(false);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCaptureEnabled(true);
                    }
                }, 1000);
                break;
            case R.id.take_photos:
                // Blocked until showPreviewUi runs, so a second tap cannot start a second capture.
                setCaptureEnabled(false);
                // Only the JPEG callback is given; shutter and raw data are not requested.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Here camera is the callback parameter, which shadows the field; stopping
                        // the preview freezes the live view while the photo is shown.
                        camera.stopPreview();
                        // A lit torch is turned off after the shot: setTorch(!true) sends OFF,
                        // then updateFlashIcon(false) resets the icon and flag, and the preview is
                        // started and stopped once with the new parameters.
                        if (isOpenLight) {
                            setTorch(!isOpenLight);
                            updateFlashIcon(!isOpenLight);
                            camera.startPreview();
                            camera.stopPreview();
                        }
                        processCapturedPhoto(data);
                    }
                });
                break;
            case R.id.back_pgh:
                // Live mode closes the screen; an upload in progress asks for confirmation, with
                // cancelRequested set first so a result arriving meanwhile is held back; photo
                // mode returns to live mode.
                if (isFocus) {
                    releaseAndFinish();
                } else if (rlUploadDialog.getVisibility() == View.VISIBLE) {
                    cancelRequested = true;
                    showCancelDialog();
                } else {
                    showPreviewUi(false);
                }
                break;
            case R.id.upload_picture:
                // Acts only while the upload overlay is hidden, and removes its own listener so
                // repeated taps start nothing.
                if (View.GONE == rlUploadDialog.getVisibility()) {
                    mUploadBtn.setOnClickListener(null);
                    chooseCheckBox.setEnabled(false);
                    chooseCheckBox.setClickable(false);
                    showUploadDialog();
                    // The task reports progress into tvProgress and calls back into this activity
                    // through UploadCallback.
                    uploadTask = new UploadTask(tvProgress, this);
                    // The upload endpoint, the file name and the compressed bytes are passed;
                    // compressForUpload runs here on the UI thread before the task starts.
                    uploadTask.execute("https://upload.example:8443/uploadservice", picture_name, compressForUpload(bitmap));
                }
                break;
        }
    }

    /**
     * Show cancel dialog.
     */
    private void showCancelDialog() {
        // Positive answer: a running upload is cancelled and the screen returns to live mode,
        // which also clears uploadFinished. Negative answer: see the comment inside.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.cancel_tips))
                .setPositiveButton(getResources().getString(R.string.cancel_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An upload that already finished is not cancelled; its result is dropped
                        // by hiding the overlay.
                        if (!uploadFinished) {
                            uploadTask.cancel(true);
                            uploadTask = null;
                            System.gc();
                        }
                        hideUploadDialog();
                        showPreviewUi(false);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel_no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload finished while the dialog was open. onFileUploaded skipped
                        // the UI because cancelRequested was set, so the stored response is
                        // handled here.
                        if (uploadFinished) {
                            if (uploadResponse != null) {
                                if (handleUploadResponse(uploadResponse, uploadedFileName)) {
                                    hideUploadDialog();
                                    showMessage(getResources().getString(R.string.upload_success));
                                    showPreviewUi(false);
                                } else {
                                    hideUploadDialog();
                                    showMessage(getResources().getString(R.string.upload_file_fail));
                                    showPreviewUi(false);
                                }
                            } else {
                                hideUploadDialog();
                                showMessage(getResources().getString(R.string.upload_file_fail));
                                showPreviewUi(false);
                            }
                        } else {
                            // The upload is still running, so the flag is cleared and
                            // onFileUploaded can show the result itself.
                            cancelRequested = false;
                        }
                    }
                })
                .show();
    }

    /**
     * Sets the torch.
     *
     * @param isOn the new torch
     */
    private void setTorch(boolean isOn) {
        // Does nothing without an open camera; fresh parameters are read so no other setting is
        // lost.
        if (null != camera) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    /**
     * 更新light开关状态
     *
     * @param isOn
     */
    private void updateFlashIcon(boolean isOn) {
        // Acts only on a change of state, keeping icon level and isOpenLight in step.
        if (isOn != isOpenLight) {
            lightSwchImg.setImageLevel(isOn ? 1 : 0);
            isOpenLight = isOn;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the album button that was disabled before launching the picker.
        cameraAlbum.setClickable(true);
        // onPause releases the camera, so each resume opens it again.
        if (camera == null) {
            camera = openCamera();
        } else {
            try {
                // Reached when the camera object was kept; reconnect failures are only logged.
                camera.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After pausing with the front camera active, the next resume opens the front camera again
        // in place of setupCamera, and clears the flag.
        if (!reopenFrontCamera) {
            setupCamera(camera);
        } else {
            reopenFrontCamera = false;
            switchCamera(1);
        }
        // The surface callbacks also bind the preview; this covers a surface that already exists
        // when the screen resumes.
        if (holder != null && camera != null) {
            bindPreview(camera, holder);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remembered so onResume reopens the front camera instead of the default one.
        if (cameraFlag == 0) {
            reopenFrontCamera = true;
        }
        // The torch goes off with the camera, so the icon and flag are reset to match.
        if (isOpenLight) {
            updateFlashIcon(false);
            setTorch(false);
        }
        // The camera is released, so other apps can use it while this screen is paused.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * True in live mode: taps autofocus, flings close, and the back button closes the screen. It
     * is false in photo mode, while the picker is open, and while capture is blocked.
     */
    private boolean isFocus;

    private GestureDetector mGestureDetector;

    private FinishReceiver receiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
        if (camera != null) {
            // The preview callback is cleared before the release so no frame reaches a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            mGestureDetector = null;
        }
    }

    private SimpleOnGestureListener onGestureListener = new SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps focus only in live mode; a successful focus is cancelled right away to
            // release the focus lock.
            if (isFocus) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            camera.cancelAutoFocus();
                        }
                    }
                });
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                // A rightward move of more than 5 pixels between the first and last touch closes
                // the screen; other flings are consumed and ignored.
                float offset = e2.getX() - e1.getX();
                // swipe to the right closes the camera
                if (offset > 5) {
                    Log.d(TAG, "RIGHT");
                    releaseAndFinish();
                }
            }
            return true;
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 绑定预览并将展示方向旋转90度
        bindPreview(camera, holder);
        // Focus once as soon as the preview starts on a new surface; a success is cancelled to
        // release the lock.
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
     * , int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted on the resized surface and focused again.
        camera.stopPreview();
        bindPreview(camera, holder);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 打开摄像头
     */
    private Camera openCamera() {
        // Camera.open() with no id opens the first back-facing camera and returns null on a device
        // without one; the field is set here as well as returned.
        if (camera == null) {
            camera = Camera.open();
        }
        return camera;
    }

    /**
     * 将预览内容显示在摄像头上面
     */
    private void bindPreview(Camera camera, SurfaceHolder holder) {
        try {
            // The preview is rotated 90 degrees for both cameras, which fits the portrait layout;
            // an IOException is only logged.
            camera.setPreviewDisplay(holder);
            // 将展示方向旋转90度
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换摄像头
     *
     * @param from 0 front camera 1 rear camera
     */
    private void switchCamera(int from) {
        // from 1 means the back camera is active and the first front-facing camera is sought; from
        // 0 seeks the first back-facing one. With no match the camera and cameraFlag stay as they
        // were.
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (from == 1) {
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    // The front camera has no flash button, so a lit torch is turned off and the
                    // button hidden before switching.
                    if (isOpenLight) {
                        updateFlashIcon(!isOpenLight);
                        setTorch(!isOpenLight);
                    }
                    lightSwchImg.setVisibility(View.GONE);
                    reopenCamera(i);
                    cameraFlag = 0;
                    return;
                }
            } else {
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    reopenCamera(i);
                    cameraFlag = 1;
                    lightSwchImg.setVisibility(View.VISIBLE);
                    return;
                }
            }

        }
    }

    private void reopenCamera(int cameraId) {
        // The current camera is released before the new id is opened.
        camera.stopPreview();
        camera.release();
        camera = null;
        camera = Camera.open(cameraId);
        try {
            // Blocks the calling thread for one second after opening the new camera.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the sizes are set on the new camera; setupCamera is not called here.
        setupPreviewSize(camera);
        // The holder is fetched again only if the field was cleared.
        if (holder == null) {
            holder = surfaceView.getHolder();
            holder.addCallback(this);
        }
        bindPreview(camera, holder);
    }

    /**
     * 设置拍摄图片参数
     *
     * @param camera
     */
    private void setupCamera(Camera camera) {
        // With no camera a message is shown and the screen closes; exceptions from getParameters
        // are only logged.
        try {
            if (null != camera) {
                params = camera.getParameters();
            } else {
                Toast.makeText(this, getResources().getString(R.string.fail_to_open_camera_please_to_try_later), Toast.LENGTH_SHORT).show();
                // Without a camera there is nothing to show, so the screen closes.
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 设置拍摄出来的图片格式为JPEG，默认为JPEG
        params.setPictureFormat(ImageFormat.JPEG);

        setupPreviewSize(camera);

        // 设置对焦模式
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // 最后将参数应用到相机上就行啦
        camera.setParameters(params);
    }

    private void setupPreviewSize(Camera camera) {
        try {
            if (null != camera) {
                params = camera.getParameters();
            } else {
                Toast.makeText(this, getResources().getString(R.string.fail_to_open_camera_please_to_try_later), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Point point = new Point();
        // Screen size in pixels, used to choose a preview size that covers the screen.
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;
        Log.d(TAG, width + " - screen - " + height);
        // 根据屏幕大小获取一个差不多的预览大小
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        PictureSizeComparator comparator = new PictureSizeComparator();
        Collections.sort(sizes, comparator);
        Camera.Size cameraSize = null;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            // Camera sizes are landscape while the preview is rotated 90 degrees, so the width is
            // compared against the screen height. On a 1080x1920 screen, the first size with width
            // >= 1920 and height >= 1080 in ascending order wins. With no size that large, the
            // largest one is taken.
            if ((size.width >= height && size.height >= width) || i == sizes.size() - 1) {
                params.setPreviewSize(size.width, size.height);
                cameraSize = size;
                Log.d(TAG, size.width + " - pre - " + size.height);
                break;
            }
        }

        // 根据屏幕大小获取一个差不多的图片大小
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        Collections.sort(pictureSizes, comparator);
        for (int i = 0; i < pictureSizes.size(); i++) {
            Camera.Size size = pictureSizes.get(i);
            if (cameraSize.width <= size.width && cameraSize.height <= size.height) {
                params.setPictureSize(size.width, size.height);
                Log.d(TAG, size.width + " - pic - " + size.height);
                break;
            }
        }

        camera.setParameters(params);
    }

    /**
     * Orders sizes ascending by width, then by height; it never returns 0, so equal sizes compare
     * as -1. For example 1280x720 against 1280x960 gives -1, and 1920x1080 against 1280x960 gives
     * 1.
     */
    private class PictureSizeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSizes((Camera.Size) lhs, (Camera.Size) rhs);
        }

        public int compareSizes(Camera.Size first, Camera.Size second) {
            if (first.width == second.width) {
                if (first.height > second.height) {
                    return 1;
                } else {
                    return -1;
                }
            }
            if (first.width > second.width) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    private void processCapturedPhoto(byte[] data) {
        try {
            // The full JPEG is decoded first; it is then rotated into a new bitmap.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            //get orientation: landscape or portrait
            int orientation = getResources().getConfiguration().orientation;
            // Only portrait is handled; in landscape nothing is shown and no name is set.
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                Matrix matrix = new Matrix();
                matrix.reset();
                // The back camera image is turned +90 degrees and the front one -90, matching the
                // 90-degree preview rotation; the filter flag smooths the rotated copy.
                if (cameraFlag == 1) {
                    matrix.postRotate(90); ///后置摄像头
                } else {
                    matrix.postRotate(-90);  ///前置摄像头
                }
                bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                // The capture is named after the current time, and the ".jpg" ending makes
                // compressForUpload choose JPEG.
                picture_name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                showPhotoPreview();
                showPreviewUi(true);
                // The unrotated source is freed once the rotated copy exists.
                bm.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPhotoPreview() {
        if (bitmap != null) {
            // Gallery images are shown as decoded; captures are stretched to the screen with
            // FIT_XY.
            if (isFromAlbum) {
                pictureImg.setImageBitmap(bitmap);
            } else {
                pictureImg.setScaleType(ImageView.ScaleType.FIT_XY);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenheight = dm.heightPixels;
                // On a 1080x1920 screen, a rotated 1080x1920 capture passes (1080 <= 1080 and <=
                // 1920) and is shown directly, while a 3024x4032 one is scaled to exactly
                // 1080x1920.
                if (bitmap.getWidth() <= screenWidth && bitmap.getWidth() <= screenheight) {
                    pictureImg.setImageBitmap(bitmap);
                } else {
                    pictureImg.setImageBitmap(Bitmap.createScaledBitmap(bitmap, screenWidth, screenheight, true));
                }
            }
        }
    }

    /**
     * Show upload dialog.
     */
    private void showUploadDialog() {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                rlUploadDialog.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Read stream to string.
     *
     * @param is the is
     * @return the string
     */
    private String readStreamToString(InputStream is) {
        // Returns null for a null stream or a read error; bytes are turned into text with the
        // platform default charset, and the input stream is not closed here.
        String content = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        if (is != null) {
            try {
                while ((len = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                byte[] data = outputStream.toByteArray();
                content = new String(data);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    @Override
    public void onFileUploaded(InputStream response, final String fileNameUtf8) {
        Log.d(TAG, "get uploadSuccess");

        // The result is stored before checking cancelRequested, so the negative button of the
        // cancel dialog can still show it.
        final String responseText = readStreamToString(response);
        uploadFinished = true;
        uploadResponse = responseText;
        uploadedFileName = fileNameUtf8;

        if (responseText != null) {
            // While the cancel dialog is open, no UI is shown here and the flag is cleared; the
            // dialog's buttons then decide what happens with the stored result.
            if (!cancelRequested) {
                if (handleUploadResponse(responseText, fileNameUtf8)) {
                    // Dialog and message changes are posted to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideUploadDialog();
                            showMessage(getResources().getString(R.string.upload_success));
                            showPreviewUi(false);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideUploadDialog();
                            showMessage(getResources().getString(R.string.upload_file_fail));
                            showPreviewUi(false);
                        }
                    });
                }
            } else {
                cancelRequested = false;
            }
        } else {
            // An unreadable response counts as a failed upload.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideUploadDialog();
                    showMessage(getResources().getString(R.string.upload_file_fail));
                    showPreviewUi(false);
                }
            });
        }
    }

    /**
     * This screen sends only files, so nothing happens here.
     */
    @Override
    public void onAttachmentUploaded(InputStream response, String path) {

    }

    @Override
    public void onUploadFailed(final String message) {
        Log.d(TAG, "get uploadFailed");
        // The bitmap is freed and set to null here, so the showPreviewUi call below finds nothing
        // left to recycle.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideUploadDialog();
                showMessage(message);
                showPreviewUi(false);
            }
        });
    }

    @Override
    public void onConnectionError() {
        // During a requested cancel, the error caused by the cancel is not shown and the flag is
        // cleared.
        if (!cancelRequested) {
            onUploadFailed(App.getContext().getString(R.string.upload_file_fail));
        } else {
            cancelRequested = false;
        }
    }

    /**
     * Handle upload response.
     *
     * @param response the response
     * @param fileNameUtf8 the base64 name of the uploaded file
     */
    private boolean handleUploadResponse(String response, String fileNameUtf8) {
        // err starts at 100 so a response that fails to parse never counts as success; the
        // expected reply is JSON with an int "err" (0 means success) and the stored path in "msg".
        int err = 100;
        String path = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            err = jsonObject.getInt("err");
            path = jsonObject.getString("msg");
        } catch (JSONException e) {
            // A parse error shows a failure here and still returns false.
            onUploadFailed(App.getContext().getString(R.string.upload_file_fail));
        }

        boolean result = false;
        if (err == 0) {
            result = true;
            // For example, path "a/b.jpg" and fileNameUtf8 "t" give
            // "CYNENOR::COMMAND::DOWNLOADFILE::a/b.jpg::t". This is sent to the remote party of
            // the current call.
            final String msgText = "CYNENOR::COMMAND::DOWNLOADFILE::" + path + "::" + fileNameUtf8;
            if (err == 0) {
                // The remote name is read on the calling thread; the message is sent on the UI
                // thread.
                final String clientName = AppUtils.getClientCall().getRemoteName();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        CoreService.getInstance().getMessageService().sendMessage(clientName, msgText);
                    }
                });
            }
        }
        return result;
    }

    /**
     * Show preview ui.
     *
     * @param show the show
     */
    private void showPreviewUi(boolean show) {
        // show true enters photo mode, with the image, upload button and checkbox visible and the
        // camera controls hidden; false returns to live mode.
        surfaceView.setVisibility(show ? View.GONE : View.VISIBLE);
        mTakePhotoBtn.setVisibility(show ? View.GONE : View.VISIBLE);
        mSwitchCameraBtn.setVisibility(show ? View.GONE : View.VISIBLE);
        // The flash button shows in live preview with the back camera only.
        lightSwchImg.setVisibility(show || cameraFlag == 0 ? View.GONE : View.VISIBLE);
        cameraAlbum.setVisibility(show ? View.GONE : View.VISIBLE);
        pictureImg.setVisibility(show ? View.VISIBLE : View.GONE);
        mUploadBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        chooseCheckBox.setVisibility(show ? View.VISIBLE : View.GONE);
        // The upload button only gets a listener in photo mode.
        mUploadBtn.setOnClickListener(show ? this : null);
        // Back is re-enabled in both modes, undoing setCaptureEnabled(false).
        mBackbtn.setEnabled(true);
        mBackbtn.setClickable(true);
        chooseCheckBox.setChecked(false);
        isFocus = !show;
        // Cleared on every mode change so the cancel dialog only sees the current upload.
        uploadFinished = false;
        if (!show) {
            // Returning to live mode restores the listeners removed by setCaptureEnabled(false),
            // frees the shown bitmap and blanks the name.
            mTakePhotoBtn.setOnClickListener(this);
            mSwitchCameraBtn.setOnClickListener(this);
            isFromAlbum = false;
            if (bitmap != null) {
                recycleBitmap(bitmap);
            }
            if (picture_name != null) {
                picture_name = "";
            }
        }
    }

    private void setCaptureEnabled(boolean enabled) {
        // Removing the listeners makes taps on capture and switch do nothing; isFocus also turns
        // off gestures and the closing back action.
        mTakePhotoBtn.setOnClickListener(enabled ? this : null);
        mSwitchCameraBtn.setOnClickListener(enabled ? this : null);
        mBackbtn.setEnabled(enabled);
        mBackbtn.setClickable(enabled);
        isFocus = enabled;
    }

    private void hideUploadDialog() {
        // Only acts when the overlay is showing, and unlocks the checkbox that onClick locked at
        // upload start.
        if (rlUploadDialog.getVisibility() == View.VISIBLE) {
            rlUploadDialog.setVisibility(View.GONE);
            chooseCheckBox.setEnabled(true);
            chooseCheckBox.setClickable(true);
        }
    }

    private void showMessage(String msg) {
        // Not cancelable, so the user must press OK to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.plus_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set so that onConnectionError treats this cancel as requested and shows
            // no failure message.
            if (null != uploadTask) {
                uploadTask.cancel(true);
                uploadTask = null;
                System.gc();
                cancelRequested = true;
            }
            // The screen closes whether or not an upload was running.
            releaseAndFinish();
        }
    }

    private void releaseAndFinish() {
        if (null != camera) {
            // Focus and preview are stopped and the surface callback removed before the release,
            // so no surface callback reaches a released camera.
            camera.cancelAutoFocus();
            camera.stopPreview();
            isFocus = false;
            camera.setPreviewCallback(null);
            surfaceView.getHolder().removeCallback(this);
            camera.release();
            camera = null;
            System.gc();
        }
        try {
            // Waits one second on the calling thread before closing, even when no camera was open.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    // 重写Activity回调方法，如果没有这个回调，捕获不到onTouch事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are handled only in live mode; otherwise the default handling is used.
        return isFocus ? mGestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing, so the on-screen back button is the
        // only way out; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * 从Uri获取图片路径，并转化成File
     */
    public static String getPathFromUri(Uri uri) {
        // Only URIs with an authority are copied; on an open or read error the result stays an
        // empty string.
        String resultPath = "";
        InputStream inputStream = null;
        if (uri.getAuthority() != null) {
            try {
                inputStream = App.getContext().getContentResolver().openInputStream(uri);
                // The content is copied so it can be read by path like any local file.
                File file = copyStreamToTempFile(inputStream);
                resultPath = file.getPath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 关闭流
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return resultPath;
    }

    /**
     * 将content的文件流copy到临时文件中，并返回该文件
     */
    private static File copyStreamToTempFile(InputStream inputStream) throws IOException {
        // A null stream yields a null file; otherwise the data is copied in 8 KB chunks.
        File outFile = null;
        if (null != inputStream) {
            int read = -1;
            byte[] buffer = new byte[8192];
            outFile = getTempFile();
            FileOutputStream fileOutputStream = new FileOutputStream(outFile);
            while ((read = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outFile;
    }

    /**
     * 复制后的图片存放的临时文件
     */
    private static File getTempFile() {
        // One fixed name in the external cache directory, so each copy replaces the previous one.
        return new File(App.getContext().getExternalCacheDir(), "tempFile.jpg");
    }

    /**
     * get path from uri after result ok
     */
    private String getPathFromIntent(Intent intent) {

        Uri uri = intent.getData();
        String path = "";
        // The DATA column holds a file path for media store images.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        if (null != uri && null != getContentResolver()) {
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (null != cursor) {
                // Only the first row is read.
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                Log.d(TAG, "path: " + path);
                cursor.close();
            }
            // 查询不到路径时，将内容复制到临时文件
            if (TextUtils.isEmpty(path)) {
                // No path from the query, so the content is copied to the temp file and that path
                // is used.
                path = getPathFromUri(uri);
            }
        }

        return path;
    }

    /**
     * 文件的大小是否超过6M
     */
    private boolean isFileTooLarge(String filePath) throws IOException {
        // The limit is 6 * 1048576 = 6291456 bytes; for example 7000000 gives true and 5000000
        // false.
        boolean fileTooBig = true;
        long SIZE_OF_MEGABYTE = 1024 * 1024;
        long MAX_FILE_SIZE = 6 * SIZE_OF_MEGABYTE;
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        // 以字节为单位
        long length = fis.available();
        Log.d(TAG, "size: " + length);
        if (length > MAX_FILE_SIZE) {
            fileTooBig = true;
        } else {
            fileTooBig = false;
        }
        return fileTooBig;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album pick cleared isFocus. The live camera is back, unless a picked image is shown
        // below.
        isFocus = true;

        // Cancelled picks only restore live mode through the isFocus reset above.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1) {
                if (data == null) {
                    return;
                }
                // An empty path shows an error message instead of a preview.
                String path = getPathFromIntent(data);
                if (!TextUtils.isEmpty(path)) {
                    try {
                        //文件的大小是否超过6M
                        if (!isFileTooLarge(path)) {
                            // The first decode reads only the bounds, so no pixels are loaded and
                            // bitmap is null here.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            bitmap = BitmapFactory.decodeFile(path,options);
                            int w = options.outWidth;
                            int h = options.outHeight;
                            // Landscape uses the width; portrait uses the height when the width is
                            // at least 2560, else the width. 4000x3000 gives 4000 and 3000x4000
                            // gives 4000, so both load at half size; 2000x3500 gives 2000 and
                            // loads at full size.
                            int maxLength = (w > h) ? w : ((w >= 2560) ? h : w);
                            if (maxLength >= 3000) {
                                options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                bitmap = BitmapFactory.decodeFile(path,options);
                            } else {
                                bitmap = BitmapFactory.decodeFile(path);
                            }
                            // Marks the image as picked so showPhotoPreview skips stretching it.
                            isFromAlbum = true;
                            String[] patharr = path.split("/");
                            // For "/x/y/img.png" the name is "img.png", which makes
                            // compressForUpload keep PNG.
                            picture_name = patharr[patharr.length - 1];
                            showPhotoPreview();
                            showPreviewUi(true);
                        }else {
                            showMessage("大小不能大于6M");
                        }

                    } catch (Exception e) {
                        // Any error while reading or decoding is shown as its message.
                        showMessage(e.getMessage());
                    }
                } else {
                    showMessage("发送图片出错");
                }
            }
        }
    }

    /**
     * 压缩图片大小，链接服务端上传
     */
    private byte[] compressForUpload(Bitmap bitmap) {
        // A full-quality copy is encoded first: PNG when the name contains "png" or "PNG", JPEG at
        // quality 100 otherwise; each branch below may replace it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean isPngFile = false;
        if (picture_name.contains("png") || picture_name.contains("PNG")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            isPngFile = true;
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            isPngFile = false;
        }
        byte[] bytes = bos.toByteArray();
        // Landscape images with height up to 1280 use the width, taller landscape ones the height,
        // and portrait or square ones the height: 1920x1080 gives 1920, 2560x1440 gives 1440,
        // 1080x1920 gives 1920.
        int maxLength = bitmap.getWidth() > bitmap.getHeight() ? (bitmap.getHeight() <= 1280 ? bitmap.getWidth() : bitmap.getHeight()) : bitmap.getHeight();
        Bitmap tempBM = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        ByteArrayOutputStream sampledBos = new ByteArrayOutputStream();
        // At 2000 or more the data is decoded again at half size; on KitKat and later the decode
        // reuses the memory of the passed bitmap through inBitmap.
        if (maxLength >= 2000) {
            options.inSampleSize = 2;
            //由于采样率变为1/2，所以重新利用初始Bitmap对象存储临时Bitmap对象。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//如果当前Android版本号大于等于19(KitKat)
                options.inBitmap = bitmap;
            }
            tempBM = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Checked keeps the half-size image at quality 100; unchecked halves a PNG again (a
            // quarter of each original side) or writes JPEG at quality 50.
            if (chooseCheckBox.isChecked()) {
                if (isPngFile) {
                    tempBM.compress(Bitmap.CompressFormat.PNG, 100, sampledBos);
                } else {
                    tempBM.compress(Bitmap.CompressFormat.JPEG, 100, sampledBos);
                }
            } else {
                if (isPngFile) {
                    Matrix m = new Matrix();
                    m.setScale(0.5f, 0.5f);
                    Bitmap bm = Bitmap.createBitmap(tempBM, 0, 0, tempBM.getWidth(), tempBM.getHeight(), m, true);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, sampledBos);
                } else {
                    tempBM.compress(Bitmap.CompressFormat.JPEG, 50, sampledBos);
                }
            }
            bytes = sampledBos.toByteArray();
        } else if (maxLength > 1280 && maxLength < 2000) {
            if (!chooseCheckBox.isChecked()) {
                options.inSampleSize = 2;
                tempBM = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (isPngFile) {
                    tempBM.compress(Bitmap.CompressFormat.PNG, 100, sampledBos);
                } else {
                    tempBM.compress(Bitmap.CompressFormat.JPEG, 100, sampledBos);
                }
                bytes = sampledBos.toByteArray();
            }
        } else if (!chooseCheckBox.isChecked()) {
            // drop the full-quality copy before writing the smaller one
            bos.reset();
            // At 1280 or less, unchecked re-encodes at quality 60 at full size; checked keeps the
            // quality 100 copy.
            if (isPngFile) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            }
            bytes = bos.toByteArray();
        }
        // A captured 1080x1920 photo has maxLength 1920, so it goes up at half size when unchecked
        // and at full size when checked.
        return bytes;
    }

}
