/*
 * Scanner screen that reads QR codes from the live camera preview or from a picked gallery image
 * and turns the text into a login. Camera setup needs granted base permissions and a ready preview
 * surface; initCamera then opens the CameraManager, builds the DecodeHandler and maps the crop
 * view to camera pixels. A live scan reaches handleDecode, which starts LoginHelper.loginByQrCode;
 * login success starts SIP initialization. The connection outcome places a call, opens
 * ResultActivity, or shows an error dialog whose confirm restarts the camera through resetCamera.
 * The static signOutPending carries a sign-out into the next resume.
 */
package cynenor.com.cynenor.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.ConfirmDialogFragment;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.callback.LoginListener;
import cynenor.com.cynenor.scanner.camera.CameraManager;
import cynenor.com.cynenor.scanner.decode.BitmapLuminanceSource;
import cynenor.com.cynenor.scanner.decode.DecodeHints;
import cynenor.com.cynenor.scanner.decode.ResultHandler;
import cynenor.com.cynenor.scanner.control.ActivityTimer;
import cynenor.com.cynenor.scanner.control.BeepManager;
import cynenor.com.cynenor.scanner.control.DecodeHandler;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.LoginHelper;
import cynenor.com.cynenor.helper.PermissionHelper;
import cynenor.com.cynenor.helper.SipHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import us.talnevel.sdk.CoreService;

/**
 * Acts as its own surface callback, click listener, and login and connection listener, so each of
 * those events arrives in a method of this class.
 */
public class CaptureActivity extends PermissionsActivity implements SurfaceHolder.Callback,
        View.OnClickListener, ConnectionListener,
        LoginListener {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private SurfaceView previewSurface = null;

    // 扫描的视线框在愈扫容器中的边界
    private Rect framingRect = null;

    /**
     * Created in onResume, initCamera or resetCamera and set back to null by releaseCamera;
     * toggleFlash and calculateFramingRect read it.
     */
    private CameraManager cameraManager;
    private DecodeHandler decodeHandler;
    private ActivityTimer activityTimer;
    /**
     * Lets onResume and resetCamera choose between opening the camera at once on the existing
     * surface and waiting for surfaceCreated. While it is true, releaseCamera leaves the surface
     * callback in place.
     */
    private boolean surfaceReady = false;
    private BeepManager beepManager;
    /**
     * Static, so it outlives this instance: onConnecting sets it, and the next onResume of any
     * CaptureActivity signs out once and clears it.
     */
    private static boolean signOutPending = false;

    private RelativeLayout captureContainer;// 摄像头扫描画面容器
    private RelativeLayout cropView; // 裁切去
    private ImageView scanLine;// 扫描线
    private ImageView flashIndicator;//用于扫描的图片  指示灯
    private ImageView redPoint;

    private TextView cancelButton;//cancel
    private TextView favoritesButton;//跳转到favorites界面
    private TextView contactButton;//open consumer contact
    private LinearLayout albumButton;//打开相册
    private LinearLayout flashButton;//闪光灯
    private LinearLayout settingButton;//设置

    /**
     * Tap counter and time of the last counted tap for the three-tap login gesture in
     * handleLoginTap.
     */
    private int tapCount;
    private long lastTapTime;

    private LoginHelper pendingTask;//当前扫描有获得结果 而且是request login时的pendingTask

    /**
     * Receives the progress, result and failure messages that the gallery decode thread in
     * decodeImage posts.
     */
    private ResultHandler resultHandler;

    Boolean isFirstLaunch = true;

    /**
     * Null until initCamera opens the camera, and null again after releaseCamera.
     */
    public Handler getHandler() {
        return decodeHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);
        previewSurface = (SurfaceView) findViewById(R.id.capture_preview);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
        cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        flashIndicator = (ImageView) findViewById(R.id.flashLighter);
        redPoint = (ImageView) findViewById(R.id.red_point);
        cancelButton = (TextView) findViewById(R.id.cancel);
        favoritesButton = (TextView) findViewById(R.id.favorites);
        contactButton = (TextView) findViewById(R.id.contact);
        albumButton = (LinearLayout) findViewById(R.id.album);
        flashButton = (LinearLayout) findViewById(R.id.flashLight);
        settingButton = (LinearLayout) findViewById(R.id.setting);

        favoritesButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        captureContainer.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        //启动计时器
        activityTimer = new ActivityTimer(this);

        // 初始化 声音管理器
        beepManager = new BeepManager(this);
        //指示线动画
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    protected void onPermissionsResolved(boolean permissionsGranted) {
        // Marks the surface as ready whatever the outcome, so a following onResume calls
        // initCamera directly instead of adding the surface callback. When permissions were
        // refused, only the activity timer restarts, because onResume returns before its own
        // activityTimer.onResume while a permission is missing.
        surfaceReady = true;
        if (!permissionsGranted) {
            activityTimer.onResume();
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        return PermissionsActivity.BASE_PERMISSIONS;
    }

    /**
     * 关闭相机，销毁控制器中的handler（线程）
     */
    private void releaseCamera() {
        Log.d(TAG, "release camera");
        // The handler, built around cameraManager, is quit and dropped before the driver closes.
        // From then on getHandler returns null.
        if (decodeHandler != null) {
            decodeHandler.quit();
            decodeHandler = null;
        }
        if (cameraManager != null) {
            cameraManager.closeDriver();
            // Resets the indicator to level 0, the off state that toggleFlash also uses.
            flashIndicator.setImageLevel(0);
            cameraManager = null;
        }
        // SurfaceView若在resume时已经刷新了则需要关闭
        if (!surfaceReady) {
            SurfaceHolder surfaceHolder = previewSurface.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The red point is shown only when a download link is cached.
        redPoint.setVisibility(!TextUtils.isEmpty(InfoCache.getInstance().getDownloadLink())?View.VISIBLE:View.GONE);
        // The sign-out runs once, on the first resume after the static flag was set.
        if (signOutPending) {
            Log.d(TAG, "sign out !!!!");
            CoreService.getInstance().signOut();
            signOutPending = false;
        }

        PermissionHelper helper = new PermissionHelper(this);
        String[] permissions = PermissionsActivity.BASE_PERMISSIONS;
        if (helper.isAnyPermissionMissing(permissions)) {
            return;
        } else {
            Log.d(TAG, "lacksPermissions");
            cameraManager = new CameraManager(getApplication());
            // A new decode handler is created only after openDriver succeeds in initCamera.
            decodeHandler = null;///separate camera init from the handler
            // surfaceReady is set in surfaceCreated and cleared in surfaceDestroyed. When the
            // surface already exists the camera opens now; otherwise it waits for surfaceCreated.
            if (surfaceReady) {
                initCamera(previewSurface.getHolder());
            } else {
                //在这里调用surfaceCreated
                SurfaceHolder surfaceHolder = previewSurface.getHolder();
                surfaceHolder.addCallback(this);
            }
            activityTimer.onResume();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Camera and decode handler are released on every pause, so onResume has to rebuild both.
        activityTimer.onPause();
        beepManager.close();
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        activityTimer.shutdown();
        // Undoes the status listener that onLoginSuccess registers with SipHelper.
        SipHelper.getInstance().removeStatusListener(this);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera below would then throw IllegalStateException.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        Log.d(TAG, "surfaceCreated, thread id: " + Thread.currentThread());
        // The flag stops a second callback from opening the camera again; initCamera's isOpen
        // check guards the same case.
        if (!surfaceReady) {
            Log.d(TAG, "initCamera");
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed, thread id: " + Thread.currentThread());
        // Makes the next onResume or resetCamera wait for surfaceCreated, so the camera is not
        // opened on a surface that is gone.
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Entry point for a live-scan result. The activity timer is told of the result and the beep
     * plays before the text is examined.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        activityTimer.onScanResult();
        beepManager.playBeep();
        //when i scan a sign with the text "action=demo", i will not call the function to the sign server
        if (rawResult.toString().contains("action=demo")) {
            // Demo codes take the 36 characters after "key=": with "key=" at index 10 the key is
            // substring(14, 50). The first scan of a key adds it to App.scannedDemoCodes and
            // reports one message, while later scans of the same key report the other. Both go
            // through onLoginFailed, so the error dialog appears and its confirm restarts the
            // camera.
            int index = rawResult.toString().indexOf("key=");
            String code = rawResult.toString().substring(index + 4, index + 40);
            if (!App.scannedDemoCodes.contains(code)) {
                App.scannedDemoCodes.add(code);
                onLoginFailed("该产品在本系统中有登记");
            } else {
                onLoginFailed("该产品在本系统没有登记");
            }
        } else {
            // For any other code, album, flash and setting stay unclickable until resetCamera
            // enables them again. The new LoginHelper reports back through this activity's
            // LoginListener methods.
            disableAlbumControls();
            pendingTask = new LoginHelper(this);
            pendingTask.loginByQrCode(rawResult.getText());
        }
    }

    public void disableAlbumControls() {
        albumButton.setClickable(false);
        flashButton.setClickable(false);
        settingButton.setClickable(false);
    }

    public void onCaptureError(Exception e) {
        hideLoading();// 返回路上结束菊花进度
        // A null exception only hides the loading dialog; no error dialog, and so no camera
        // restart, follows.
        if (null != e) {
            showErrorDialog(e.getMessage());
        }
    }

    /**
     * 显示错误信息弹窗
     *
     * @param error 错误信息
     */
    private void showErrorDialog(String error) {
        // Login, capture and connection errors all end here, so confirming this dialog is what
        // brings the scanner back through resetCamera.
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment
                .newInstanceWithMessage(StyledDialogFragment.DialogType.singleButton, error);
        dialogFragment.setConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // error 弹窗关闭后重新启动scanner
                resetCamera();
            }
        });
        dialogFragment.show(getFragmentManager(), "");
    }

    public void showLoading() {
        // Skipped while the window lacks focus, as tracked in BaseActivity.
        if (windowFocused) {
            AppUtils.showDialog(this , StyledDialogFragment.DialogType.loading);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // onResume and resetCamera normally supply the manager; this covers a surfaceCreated call
        // that comes after a release.
        if (cameraManager == null) {
            cameraManager = new CameraManager(getApplication());
        }
        // isOpen short-circuits a late surface callback after the camera has already been opened.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            decodeHandler = null;

            // The decode handler is created only after openDriver succeeds. calculateFramingRect
            // runs after both and reads the screen resolution from cameraManager.
            decodeHandler = new DecodeHandler(this, cameraManager, 768);

            Log.d(TAG , "init handler: "+decodeHandler);

            calculateFramingRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    /**
     * 相机初始化失败，弹窗提示，finish activity
     */
    private void showCameraError() {
        // Confirm and cancel both finish the activity, so a camera that cannot open leaves no
        // scanner screen behind.
        AlertDialog.Builder builder = new AlertDialog.Builder(CaptureActivity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.fail_to_open_camera_please_to_try_later));
        builder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CaptureActivity.this.finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                CaptureActivity.this.finish();
            }
        });
        builder.show();
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * 计算framingRect，对应view中截取出扫描框的区域
     */
    private void calculateFramingRect() {
        // Maps the crop view from layout pixels to the camera's resolution, scaling x by the
        // screen's y and y by the screen's x. Example: cropLeft 180, container width 1080 and
        // screen y 1920 give left = 180 * 1920 / 1080 = 320. Multiplying first keeps integer
        // precision. A container of width or height 0 throws ArithmeticException, which
        // initCamera turns into the camera error dialog.
        int screenHight = cameraManager.getScreenResolution().y;
        int screenWidth = cameraManager.getScreenResolution().x;
        //由于像素大小要换算
        int[] location = new int[2];
        cropView.getLocationInWindow(location);  //获取在当前窗口内的绝对坐标
        int cropLeft = location[0];
        // The window y is shifted up by the status bar height. If that lookup fails, the height is
        // 0 and cropTop equals the window y.
        int cropTop = location[1] - getStatusBarHeight();
        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();

        //获取布局中扫描容器的大小
        int captureWidth = captureContainer.getWidth();
        int captureHeight = captureContainer.getHeight();
        //换算出实际像素后的截取rect
        int left = cropLeft * screenHight / captureWidth;
        int top = cropTop * screenWidth / captureHeight;
        int width = cropWidth * screenHight / captureWidth;
        int height = cropHeight * screenWidth / captureHeight;
        this.framingRect = new Rect(left, top, left + width, top + height);
    }

    private int getStatusBarHeight() {
        int result = 0;
        try {
            // Reads the status bar height resource id from the internal dimension class by
            // reflection. Any failure, such as a missing class or field, is printed and leaves the
            // result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen"); //获取字节码文件
            Object o = c.newInstance();   //获取字节码文件的实例

            Field field = c.getField("status_bar_height");  //获取相应的属性对象
            int resourceId = Integer.parseInt(field.get(o).toString());  //获取状态栏高度的属性值
            result = getResources().getDimensionPixelSize(resourceId);   //获取状态栏高度
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        // Favorites and contact start their screen and finish this one; those screens can start a
        // new CaptureActivity to come back.
        switch (v.getId()) {
            case R.id.capture_container:
                //连续快速点击三次进入login page
                handleLoginTap();
                break;
            case R.id.album:
                openAlbum();
                break;
            case R.id.flashLight:
                toggleFlash();
                break;
            case R.id.setting:
                openSettings();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.favorites:
                openFavorites();
                finish();
                break;
            case R.id.contact:
                openContact();
                finish();
                break;
        }
    }

    private void openSettings() {
        Log.d(TAG, "open setting");
        Intent intent = new Intent(this,SettingActivity.class);
        startActivity(intent);
    }

    private void toggleFlash() {
        // toggleFlashLight returns the new state; level 1 shows the indicator on and level 0 off.
        boolean flashOn = cameraManager.toggleFlashLight();
        flashIndicator.setImageLevel(flashOn?1:0);
    }

    private void openAlbum() {
        Log.d(TAG,"press open album");
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 is the case onActivityResult matches to decode the picked image.
        startActivityForResult(pickIntent, 1);
    }

    private void openContact() {
        Log.d(TAG,"open press consumer contact");
        startActivity(new Intent(this,ConsumerContactActivity.class));
    }

    private void openFavorites() {
        Log.d(TAG,"open press consumer favorites");
        startActivity(new Intent(this,ConsumerFavoritesActivity.class));
    }
    /**
     * 判断连续点击的间隔时间
     */
    private void handleLoginTap() {
        // Traced with taps at 1000, 1300 and 1700 ms from a reset state. The first tap finds a gap
        // over 500 ms and keeps tapCount at 0. The second, 300 ms later, raises it to 1. The
        // third, 400 ms later, opens LoginActivity and finishes. A third tap 600 ms late only
        // resets both fields, so the next tap starts over.
        if (tapCount < 1) {
            if (System.currentTimeMillis() - lastTapTime < 500) {
                tapCount++;
            } else {
                tapCount = 0;
            }
            lastTapTime = System.currentTimeMillis();
        } else if (tapCount == 1) {
            if (System.currentTimeMillis() - lastTapTime < 500) {
                Log.d(TAG, "press goto login");
                LoginActivity.start(this, false);
                finish();
            }
            tapCount = 0;
            lastTapTime = 0;
        } else {
            // tapCount > 1  不可能 先忽略
            tapCount = 0;
            lastTapTime = 0;
        }

    }

    @Override
    public void onLoginSuccess(Map<String, String> params) {
        // SIP initialization gets this activity as its listener. The outcome arrives in onConnected,
        // onDisconnected or onConnectFailed.
        cancelPendingTask();
        hideLoading();
        SipHelper.getInstance().initialize("", "", getApplicationContext(), params, this);
    }

    /**
     * Calls clearListener on the LoginHelper of the latest scan, if any. Both login outcomes do
     * this before anything else.
     */
    private void cancelPendingTask(){
        if (pendingTask!=null) {
            pendingTask.clearListener();
        }
    }

    @Override
    public void onLoginFailed(String error) {
        Log.d(TAG, "getRequestFail");
        // Also reached from the demo-code path in handleDecode, where no new LoginHelper was made,
        // so an older pendingTask may be the one cleared.
        cancelPendingTask();
        hideLoading();
        showErrorDialog(error);
    }

    @Override
    public void onRequestStart() {
        Log.d(TAG, "startLogin");
        // The camera is released even when no loading dialog is shown. It returns only through
        // resetCamera after an error dialog; on a successful connection the screen finishes
        // instead.
        if (windowFocused)
        AppUtils.showDialog(this, StyledDialogFragment.DialogType.loading);
        releaseCamera();
    }

    private void hideLoading() {
        AppUtils.dismissDialog(this);
    }

    @Override
    public void onConnecting() {
        // The first connecting notice arms signOutPending; while it is still set, later notices
        // only log.
        if (signOutPending) {
            Log.d(TAG, "Need to sign out, no more showLoadingFragment ");
        } else {
            signOutPending = true;
        }
    }

    @Override
    public void onConnected(String dest) {
        hideLoading();// 返回路上结束菊花进度
        // A non-empty dest is passed to makeCall; an empty one opens ResultActivity. Both paths
        // finish this screen.
        if (!TextUtils.isEmpty(dest)) {
            SipHelper.getInstance().makeCall(dest);
            finish();
        } else {
            Intent intent = new Intent(this, ResultActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "disconnected thread: " + Thread.currentThread());
        hideLoading();// 返回路上结束菊花进度
        // A disconnect and a failed connect show the same registration-failed dialog, and
        // confirming either one restarts the scanner.
        showErrorDialog(getString(R.string.registration_failed));
    }

    @Override
    public void onConnectFailed() {
        Log.d(TAG, "coreStatusIdle thread: " + Thread.currentThread());
        hideLoading();
        showErrorDialog(getString(R.string.registration_failed));
    }

    private void resetCamera(){
            // release camera and reset preview surface view
            releaseCamera();
            // A fresh manager, so that initCamera, run now or from surfaceCreated, opens a new
            // driver.
            cameraManager = new CameraManager(getApplication());
            if (!previewSurface.isLayoutRequested()){
                previewSurface.requestLayout();
            }
            // The view is hidden and shown and the callback is added again, so a new surface opens
            // the camera in surfaceCreated. While the surface still exists (surfaceReady), the
            // camera opens on it now, as in onResume.
            previewSurface.setVisibility(View.INVISIBLE);
            previewSurface.setVisibility(View.VISIBLE);
            SurfaceHolder surfaceHolder = previewSurface.getHolder();
            surfaceHolder.addCallback(this);
            if (surfaceReady) {
                initCamera(surfaceHolder);
            }
            // The scanner runs again, so album, flash and setting are clickable again.
            albumButton.setClickable(true);
            flashButton.setClickable(true);
            settingButton.setClickable(true);
    }
    // when press back, just finish
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * 相册选图返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
        super.onActivityResult(requestCode,resultCode,data);
        // Only a successful pick is handled. Request code 1 comes from openAlbum, and the preview
        // is released before the chosen image is decoded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //通过uri取得 根据uri进行扫描
                    Log.d(TAG, data.getData().toString());
                    releaseCamera();//关闭
                    decodeImage(data.getData());
                    break;
            }
        }
    }

    public void decodeImage(final Uri imageUri) {


        // An empty path shows a toast and logs; the decode thread below is started either way.
        if(TextUtils.isEmpty(imageUri.getPath())){
            //should a message for a wrong photo here
            Toast.makeText(this, getString(R.string.server_cannot_read_scaned_info), Toast.LENGTH_SHORT).show();
            Log.d(TAG,"photo url is null!");
        }

        //decode the image with dynamic down sized parameters from 1024 to 64
        //in order to catch different sized qr code
        resultHandler = new ResultHandler(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 2;
                resultHandler.sendMessage(msg);
                // Halving from 1024 gives five tries: 1024, 512, 256, 128 and 64. Any exception,
                // from loading the bitmap or from decoding, moves on to the next size. The first
                // success sends its Result and breaks, and only a failure at 64 sends the error
                // message.
                for (int reqWidth = 1024; reqWidth >= 64; reqWidth /= 2) {
                    try {
                        Map<DecodeHintType, Object> hints = DecodeHints.createHints();
                        // 可以解析的字符编码
                        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
                        Bitmap bitmap = AppUtils.decodeSampledBitmap(CaptureActivity.this,imageUri,reqWidth,reqWidth);

                        BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
                        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                        MultiFormatReader reader = new MultiFormatReader();
                        reader.setHints(hints);

                        msg = Message.obtain();
                        msg.what = 1;
                        // decodeWithState throws when no code is found, so reaching the next line
                        // means a Result exists.
                        msg.obj = reader.decodeWithState(binaryBitmap);

                        Result result = (Result) msg.obj;
                        String text = result.getText();

                        resultHandler.sendMessage(msg);
                        Log.d(TAG, "read image success "+ text +"--"+ reqWidth);
                        break;

                    } catch (Exception e) {
                        if (reqWidth == 64) {
                            msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = new Exception(getString(R.string.wrong_photo_or_fuzzy_photo));
                            resultHandler.sendMessage(msg);
                            Log.d(TAG, "read image fail ");
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            }
        }).start();
    }

}
