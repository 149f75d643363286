/*
 * Runs a full-screen photo capture screen on the legacy android.hardware.Camera API. onResume
 * opens the camera and onPause releases it, and the preview is drawn on a SurfaceView turned 90
 * degrees. A shot flows through takePicture, processPicture (rotation), showBitmap and
 * setResultMode(true), which swaps the preview for a review view. Sending runs compressBitmap,
 * writes the bytes to a timestamped file under ImFileConfig.imFileDir, and returns them as
 * "photos_bmp" with the "fileName" extra. The camera, its parameters, cameraFacing and
 * capturedBitmap are shared by all these steps. Buttons are detached while a capture or camera
 * switch runs, so camera calls cannot overlap.
 */
package cynenor.com.cynenor.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.ImFileConfig;
import cynenor.com.cynenor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImCameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    // 1 while the back camera is in use, 0 while the front camera is in use
    private int                     cameraFacing = 1;
    /**
     * Set in onPause only while the front camera is in use. The next onResume then opens the front
     * camera again through switchCamera in place of setupCamera, and clears the flag.
     */
    private boolean                 reopenFrontCamera = false;
    private SurfaceView             cameraPreview;
    private SurfaceHolder           surfaceHolder;
    private ImageView               pictureView;
    private ImageView               cameraSwitchButton;
    private ImageButton             backButton;
    private ImageButton             takePhotoButton;
    private ImageButton             sendButton;
    private Camera                  camera;
    /**
     * Refetched from the camera by setupCamera and configureParameters before each change, then
     * applied with setParameters.
     */
    private Camera.Parameters       cameraParameters;
    private CheckBox                chooseCheckBox;
    /**
     * The rotated and possibly screen-scaled picture awaiting review; it is recycled once sent or
     * when the user goes back to the preview.
     */
    private Bitmap                  capturedBitmap;
    /**
     * Assigned by saveToFile, so it only holds a name after the send path has run.
     */
    private String                  fileName;

    // Orders sizes ascending by width, then by height
    private class SizeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSizes((Camera.Size) lhs, (Camera.Size) rhs);
        }
        public int compareSizes(Camera.Size size1, Camera.Size size2){
            if (size1.width == size2.width) {
                return size1.height > size2.height ? 1 : -1;
            } else {
                return size1.width > size2.width ? 1 : -1;
            }
        }
    }

    /**
     * A recycled bitmap can no longer be drawn or compressed, so callers must drop their use of it
     * after this call.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            System.gc();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_im_camera);
        initViews();
    }


    private void initViews() {
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        surfaceHolder = cameraPreview.getHolder();
        // Makes surfaceCreated and surfaceChanged start the preview on whichever camera is
        // current.
        surfaceHolder.addCallback(this);
        pictureView = (ImageView) findViewById(R.id.image_picture);
        takePhotoButton = (ImageButton) findViewById(R.id.take_photos);
        takePhotoButton.setOnClickListener(this);
        cameraSwitchButton = (ImageView) findViewById(R.id.mCamera_btn);
        cameraSwitchButton.setOnClickListener(this);
        sendButton = (ImageButton) findViewById(R.id.im_send_ok);
        backButton = (ImageButton) findViewById(R.id.back_pgh);
        backButton.setOnClickListener(this);
        chooseCheckBox = (CheckBox) findViewById(R.id.choose_photo);
        // Each tap on the preview runs an autofocus pass; camera is read at tap time, so it
        // targets whichever camera is open then.
        cameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            camera.cancelAutoFocus();
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.take_photos:

                // Detaches the capture and switch listeners so a second tap cannot start another
                // takePicture; setResultMode re-attaches them later.
                setButtonsEnabled(false);
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        // Freezes the preview on the captured frame while the picture is decoded
                        // and shown for review.
                        camera.stopPreview();
                        processPicture(bytes);
                    }
                });

                break;

            case R.id.mCamera_btn:

                setButtonsEnabled(false);

                // cameraFacing 1 means the back camera is in use, so the switch goes to the front
                // one, and the selected state marks the front camera.
                if (cameraFacing == 1) {
                    switchCamera(1);
                    cameraSwitchButton.setSelected(true);
                } else {
                    switchCamera(0);
                    cameraSwitchButton.setSelected(false);
                }

                // switchCamera runs synchronously, including its one-second sleep, so the buttons
                // come back 1000 ms after the switch has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setButtonsEnabled(true);
                    }
                }, 1000);

                break;

            case R.id.back_pgh:

                // While a picture is under review, Back returns to the live preview instead of
                // leaving the screen.
                if (pictureView.getVisibility() == View.VISIBLE) {
                    setResultMode(false);
                } else {
                    releaseAndFinish();
                }

                break;

            case R.id.im_send_ok:

                // saveToFile assigns fileName, so it must run before fileName is put into the
                // result.
                byte[] imageBytes = compressBitmap(capturedBitmap);
                saveToFile(imageBytes);
                Intent intent = new Intent();
                intent.putExtra("photos_bmp", imageBytes);
                intent.putExtra("fileName", fileName);
                setResult(RESULT_OK, intent);
                // Recycled only after its bytes have been extracted, because compressBitmap needs
                // the live bitmap.
                recycleBitmap(capturedBitmap);
                releaseAndFinish();

                break;

            default:

                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the camera, so each resume opens it again. A camera still held is
        // reconnected, and any failure there is only logged.
        if (camera == null) {
            camera = openCamera();
        } else {
            try {
                camera.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only setupCamera sets the picture format and focus mode; the front camera path goes
        // through configureParameters alone.
        if (!reopenFrontCamera) {
            setupCamera(camera);
        } else {
            reopenFrontCamera = false;
            // The front camera was in use: it is opened again in place of the back one.
            switchCamera(1);
        }
        // camera can be null here when Camera.open found no back camera; setupCamera has then
        // already called finish.
        if (surfaceHolder != null && camera != null) {
            startPreview(camera, surfaceHolder);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released, so other apps can use it while this screen is paused. With the
        // front camera the next resume opens the front camera again instead of running setupCamera.
        if (cameraFacing == 0){
            reopenFrontCamera = true;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause and releaseAndFinish normally leave camera null already, so this only runs if a
        // camera is still held.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Depends on onResume having opened the camera before the surface exists.
        startPreview(camera, surfaceHolder);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                }
            }
        });

    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stops and restarts the preview so it picks up the new surface size.
        camera.stopPreview();
        startPreview(camera, surfaceHolder);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                }
            }
        });
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


    /**
     * Camera.open() with no id opens the first back-facing camera, or returns null if there is
     * none. A camera that is already held is returned as it is.
     */
    private Camera openCamera() {
        if (camera == null) {
            camera = Camera.open();
        }
        return camera;
    }


    /**
     * An IOException from setPreviewDisplay skips the orientation and start steps, so the preview
     * stays off, and the error is only logged.
     */
    private void startPreview(Camera camera, SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The argument is the facing now in use (1 back, 0 front); the first camera id with the
     * opposite facing is reopened. Example: ids 0 back and 1 front, switchCamera(1) opens id 1 and
     * sets cameraFacing to 0. If no such id exists, camera and cameraFacing stay as they were.
     */
    private void switchCamera(int previousCameraFacingType) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (previousCameraFacingType == 1) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    reopenCamera(i);
                    cameraFacing = 0;
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    reopenCamera(i);
                    cameraFacing = 1;
                    break;
                }
            }
        }
    }


    private void reopenCamera(int cameraId) {
        // The current camera is released before Camera.open(cameraId), since one client can hold a
        // camera at a time.
        camera.stopPreview();
        camera.release();
        camera = null;
        camera = Camera.open(cameraId);
        try {
            // Blocks the calling thread for 1000 ms before configuring the new camera.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        configureParameters(camera);
        // Gets the holder again and registers the callbacks if the field is unset.
        if (surfaceHolder == null) {
            surfaceHolder = cameraPreview.getHolder();
            surfaceHolder.addCallback(this);
        }
        startPreview(camera, surfaceHolder);
    }


    /**
     * With a null camera it shows a toast and finishes; otherwise it applies sizes through
     * configureParameters and then auto focus mode.
     */
    private void setupCamera(Camera camera) {
        try {
            if (camera != null) {
                cameraParameters = camera.getParameters();
            } else {
                Toast.makeText(this, getResources().getString(R.string.fail_to_open_camera_please_to_try_later), Toast.LENGTH_SHORT).show();
                // Without a camera there is nothing to show, so the screen closes.
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraParameters.setPictureFormat(PixelFormat.JPEG);
        configureParameters(camera);
        // configureParameters refetched cameraParameters with the chosen sizes, so this second
        // setParameters keeps those sizes and adds the focus mode.
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(cameraParameters);
    }

    /**
     * The screen's width and height are swapped when compared with camera sizes. On a 1080x1920
     * screen the first sorted size with width >= 1920 and height >= 1080 (for example 1920x1080)
     * becomes previewSize, the preview size. With no size that large, the largest one is taken. The
     * picture size is then the smallest supported size at least that large in both dimensions.
     */
    private void configureParameters(Camera camera) {
        try {
            if (camera != null) {
                cameraParameters = camera.getParameters();
            } else {
                Toast.makeText(this,  getResources().getString(R.string.fail_to_open_camera_please_to_try_later), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Point point = new Point();
        // getSize gives the display size in the current orientation, e.g. x=1080, y=1920 in
        // portrait.
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;

        Log.d("ImCameraActivity", width + " - screen - " + height);

        List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        Camera.Size previewSize = null;

        // Sorts the list in place, ascending, so the first size that fits is the smallest one that
        // fits.
        Collections.sort(previewSizes, new SizeComparator());


        for (int i = 0; i < previewSizes.size(); i++) {
            Camera.Size size = previewSizes.get(i);

            if ((size.width >= height && size.height >= width) || i == previewSizes.size() - 1) {
                previewSize = size;
                cameraParameters.setPreviewSize(size.width, size.height);
                Log.d("ImCameraActivity", size.width + " - pre - " + size.height);
                break;
            }
        }


        List<Camera.Size> picSizes = cameraParameters.getSupportedPictureSizes();

        Collections.sort(picSizes, new SizeComparator());

        for (int i = 0; i < picSizes.size(); i++) {
            Camera.Size size = picSizes.get(i);

            // If no picture size covers previewSize in both dimensions, the camera's current
            // picture size is left in place.
            if (previewSize.width <= size.width && previewSize.height <= size.height) {
                cameraParameters.setPictureSize(size.width, size.height);
                Log.d("ImCameraActivity", size.width + " - pic - " + size.height);
                break;
            }
        }

        camera.setParameters(cameraParameters);
    }




    /**
     * Decodes the JPEG and, in portrait orientation only, builds the rotated capturedBitmap and
     * shows the review view. Exceptions are only logged.
     */
    private void processPicture(byte[] jpegBytes) {
        try {
            Bitmap cameraBitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Matrix matrix = new Matrix();
                matrix.reset();
                if (cameraFacing == 1) {
                    // The back camera's image is turned 90 degrees and the front camera's -90,
                    // matching the 90-degree preview orientation.
                    matrix.postRotate(90);
                } else {
                    matrix.postRotate(-90);
                }
                // Rotating by 90 degrees swaps the dimensions, e.g. a 1920x1080 image becomes
                // 1080x1920; the unrotated source is recycled afterwards.
                capturedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
                showBitmap();
                setResultMode(true);
                cameraBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FIT_XY stretches the picture to the view. A bitmap wider than the screen is rescaled to
     * exactly the screen size without keeping the aspect ratio. Example: 3120x4160 on a 1080x1920
     * screen becomes 1080x1920. The scaled copy replaces capturedBitmap, so that is what gets
     * sent.
     */
    private void showBitmap() {
        if (capturedBitmap != null) {
            pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int actualWidth = metrics.widthPixels;
            int actualHeight = metrics.heightPixels;
            if (capturedBitmap.getWidth() > actualWidth || capturedBitmap.getWidth() > actualHeight) {
                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, actualWidth, actualHeight, true);
                pictureView.setImageBitmap(capturedBitmap);
            } else {
                pictureView.setImageBitmap(capturedBitmap);
            }
        }
    }


    /**
     * The name is the current time in milliseconds plus ".jpg", joined straight onto imFileDir, so
     * the directory string must end with a separator. A failed write is only logged, and fileName
     * is still set.
     */
    private void saveToFile(byte[] imageBytes) {
        fileName = System.currentTimeMillis() + ".jpg";
        String filePath = ImFileConfig.imFileDir + fileName;
        File file;
        FileOutputStream fos;
        try {
            file = new File(filePath);
            fos = new FileOutputStream(file);
            try {
                fos.write(imageBytes, 0, imageBytes.length);
            } finally {
                // Closes the stream even when the write throws.
                fos.close();
            }
        } catch (Exception e) {
            Log.e("ImCameraActivity", e.toString() + ": " +  e.getMessage());
        }
    }


    // Downsamples and recompresses large pictures unless the original is requested
    private byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        byte[] realByteArray = null;

        // For a landscape bitmap this is the height if above 1280, else the width; for portrait it
        // is the height. Example: 1080x1920 gives 1920.
        int maxForBitmap = 0;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            if (bitmap.getHeight() > 1280) {
                maxForBitmap = bitmap.getHeight();
            } else {
                maxForBitmap = bitmap.getWidth();
            }
        } else {
            maxForBitmap = bitmap.getHeight();
        }

        // 2000 and above: decode at half size (inSampleSize 2 halves each side), quality 100 when
        // the original box is checked, else 50.
        if (maxForBitmap >= 2000) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, the decoder is asked to reuse the source bitmap's memory.
                options.inBitmap = bitmap;
            }
            Bitmap useBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

            ByteArrayOutputStream newStream = new ByteArrayOutputStream();

            if (chooseCheckBox.isChecked()) {
                useBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newStream);
            } else {
                useBitmap.compress(Bitmap.CompressFormat.JPEG, 50, newStream);
            }

            realByteArray = newStream.toByteArray();

        } else if (maxForBitmap > 1280 && maxForBitmap < 2000) {

            if (!chooseCheckBox.isChecked()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;

                Bitmap useBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

                ByteArrayOutputStream newStream = new ByteArrayOutputStream();
                useBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newStream);
                realByteArray = newStream.toByteArray();
            }

        } else {

            if (!chooseCheckBox.isChecked()) {
                // The stream is cleared so the quality-60 output replaces the first encode instead
                // of being appended to it.
                stream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                realByteArray = stream.toByteArray();
            }
        }

        if (realByteArray != null) {
            return realByteArray;
        } else {
            return byteArray;
        }
    }



    /**
     * true shows the review view (picture, send button, checkbox) and hides the preview; false
     * reverses that. When the SurfaceView becomes visible again, surfaceCreated restarts the
     * preview stopped after capture. The checkbox is reset to unchecked in both directions, and
     * Back is always re-enabled.
     */
    private void setResultMode(boolean doSendPicture) {
        cameraPreview.setVisibility(doSendPicture ? View.GONE : View.VISIBLE);
        takePhotoButton.setVisibility(doSendPicture ? View.GONE : View.VISIBLE);
        cameraSwitchButton.setVisibility(doSendPicture ? View.GONE : View.VISIBLE);
        pictureView.setVisibility(doSendPicture ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(doSendPicture ? View.VISIBLE : View.GONE);
        chooseCheckBox.setVisibility(doSendPicture ? View.VISIBLE : View.GONE);
        sendButton.setOnClickListener(doSendPicture ? this : null);
        backButton.setEnabled(true);
        backButton.setClickable(true);
        chooseCheckBox.setChecked(false);
        if (!doSendPicture) {
            takePhotoButton.setOnClickListener(this);
            cameraSwitchButton.setOnClickListener(this);
                if (capturedBitmap != null) {
                    recycleBitmap(capturedBitmap);
                }
            // Turns a null fileName into "".
            if (AppUtils.isEmptyOrNull(fileName)) fileName = "";
        }
    }


    /**
     * The capture and switch buttons are disabled by detaching their listeners; Back uses
     * setEnabled and setClickable instead.
     */
    private void setButtonsEnabled(boolean buttonsEnabled) {
        takePhotoButton.setOnClickListener(buttonsEnabled ? this : null);
        cameraSwitchButton.setOnClickListener(buttonsEnabled ? this : null);
        backButton.setEnabled(buttonsEnabled);
        backButton.setClickable(buttonsEnabled);
    }


    private void releaseAndFinish() {
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // Removing the holder callback keeps surfaceCreated and surfaceChanged from calling
            // the camera after it is released.
            cameraPreview.getHolder().removeCallback(this);
            camera.release();
            camera = null;
            System.gc();
        }
        finish();
    }
}
