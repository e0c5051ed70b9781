package br.com.albeto.app.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scanner's decode surface: ZXing's QR reader with the hybrid binarizer
 * first and the global histogram binarizer as the retry. Each attempt builds
 * a fresh reader.
 */
public final class ZxingReader {
    private static final Map<DecodeHintType, Object> HINTS;

    static {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time per frame looking for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only QR codes are accepted, so other symbologies in view are ignored.
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE));
        // Wrapped read-only because every decode on every thread shares this one map.
        HINTS = Collections.unmodifiableMap(hints);
    }

    private ZxingReader() {
    }

    /** The decoded payload, or null when no QR is readable in the frame. */
    public static String read(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        // Both binarizers read the same source, so the retry sees the same frame.
        String first = attempt(new BinaryBitmap(new HybridBinarizer(source)));
        if (first != null) return first;
        return attempt(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
    }

    private static String attempt(BinaryBitmap bitmap) {
        try {
            // A fresh QRCodeReader per attempt, so concurrent decodes share no reader state.
            String text = new QRCodeReader().decode(bitmap, HINTS).getText();
            // An empty payload counts as nothing read, the same as a failed decode.
            return text == null || text.isEmpty() ? null : text;
        } catch (ReaderException | RuntimeException ignored) {
            // NotFound/Format/Checksum and stray geometry trouble alike mean
            // "nothing usable in this frame", never an error.
            return null;
        }
    }
}
