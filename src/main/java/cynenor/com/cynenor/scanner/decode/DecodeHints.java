package cynenor.com.cynenor.scanner.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The zxing hints the scanner decodes with: the formats it reads, searched thoroughly. Each call
 * gives a new map that the caller may add to.
 */
public class DecodeHints {

    /** The one-dimensional formats: product codes and industrial codes. */
    public static final EnumSet<BarcodeFormat> BARCODE_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

    public static Map<DecodeHintType, Object> createHints() {
        EnumSet<BarcodeFormat> formats = EnumSet.copyOf(BARCODE_FORMATS);
        formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return hints;
    }
}
