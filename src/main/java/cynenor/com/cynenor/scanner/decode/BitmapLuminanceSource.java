/*
 * Copies a bitmap's pixels once at construction and answers every row and matrix request from that
 * copy.
 */
package cynenor.com.cynenor.scanner.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * The luminance of a bitmap's pixels, for decoding a picked image. zxing's RGBLuminanceSource
 * does the conversion.
 */
public class BitmapLuminanceSource extends LuminanceSource {
    private final RGBLuminanceSource source;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        // One packed ARGB int per pixel with stride equal to width, e.g. 4,000,000 ints for a
        // 2000×2000 image.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /**
     * Crop and rotate are not overridden, so LuminanceSource's unsupported defaults apply.
     */
    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
