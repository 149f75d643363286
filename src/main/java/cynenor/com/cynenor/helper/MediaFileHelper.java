/*
 * Works on media files in the app's files directory: builds 130 by 130 thumbnails, formats
 * modification times, copies a file into the DCIM Camera folder on external storage, and deletes a
 * file after the user confirms. Every method appends the given name to
 * StoragePaths.getFilesPath(), so names are relative to that path.
 */
package cynenor.com.cynenor.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import cynenor.com.cynenor.Fragment.FavoritesFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class MediaFileHelper {

    /**
     * @func get thumbnails
     * @param fileName
     */
    public Bitmap loadThumbnail(String fileName) {
        String filePath = StoragePaths.getFilesPath() + fileName;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        int height = options.outHeight;
        int width = options.outWidth;
        int widthScale = width / 60;
        int heightScale = height / 60;
        // 取宽高缩放比中较小的一个
        int scale = widthScale >= heightScale ? heightScale : widthScale;
        if (scale <= 0) {
            scale = 1;
        }
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // Crops and scales the decoded bitmap to 130 by 130 and recycles that input bitmap.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 130, 130, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * @func get modify time
     * @param fileName
     */
    public String getFileModifiedTime(String fileName) {
        String filePath = StoragePaths.getFilesPath() + fileName;
        // Two spaces separate the date from the time in the output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        File file = new File(filePath);
        // lastModified returns 0 for a missing file, which formats as the start of the epoch in
        // the local time zone.
        long modifiedTime = file.lastModified();
        return sdf.format(modifiedTime);
    }

    /**
     * @func copy the file to Camera folder
     * @note INPUT- media name
     * @return target path, or null on failure
     */
    public String copyToCameraFolder(String mediaName) {
        String localFoldFile = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DCIM + File.separator + "Camera";
        File localFold = new File(localFoldFile);
        String localFilePath = localFoldFile + File.separator + mediaName;
        File localFileSrc = new File(StoragePaths.getFilesPath() + mediaName);
        File localFileTarget = new File(localFilePath);
        try {
            if (!localFold.exists()) {
                localFold.mkdirs();
            }
            // Try-with-resources closes both streams even when the copy fails; an existing target
            // file is overwritten.
            try (FileInputStream in = new FileInputStream(localFileSrc);
                 FileOutputStream out = new FileOutputStream(localFileTarget)) {
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return localFilePath;
        } catch (Exception e) {
            // Any failure, including a missing source file, makes the method return null.
            localFilePath = null;
        }
        return localFilePath;
    }

    /**
     * @func confirm to delete
     * @param mediaName
     * @param fragment
     */
    public void confirmDelete(final String mediaName, final FavoritesFragment fragment) {
        // The file is deleted and the list reloaded only on the positive button, and only if the
        // file still exists; the negative button just closes the dialog.
        new AlertDialog.Builder(fragment.getContext()).setMessage(fragment.getResources().getString(R.string.delete))
                .setPositiveButton(fragment.getResources().getString(R.string.cancel_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File mediaFile = new File(StoragePaths.getFilesPath() + mediaName);
                        if (mediaFile.exists()) {
                            Log.d("favorites", "delete " + mediaFile.delete());
                            fragment.loadFiles();
                        }
                    }
                }).setNegativeButton(fragment.getResources().getString(R.string.cancel_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
}
