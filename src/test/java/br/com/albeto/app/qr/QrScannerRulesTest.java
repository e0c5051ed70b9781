/*
 * Checks QrScannerRules' pure helpers. It covers which attempt each frame uses, the photo
 * downscale factor, the exposure index and zoom clamps, and the conversion of gray frames to NV21.
 */
package br.com.albeto.app.qr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QrScannerRulesTest {
    @Test
    public void framesCycleThroughTheAttempts() {
        // Frame 3 uses NORMAL, frame 5 INVERTED and frame −4 GRAY, so negative frame numbers are
        // handled too.
        assertEquals(QrScannerRules.Attempt.NORMAL, QrScannerRules.attemptForFrame(3));
        assertEquals(QrScannerRules.Attempt.INVERTED, QrScannerRules.attemptForFrame(5));
        assertEquals(QrScannerRules.Attempt.GRAY, QrScannerRules.attemptForFrame(-4));
    }

    @Test
    public void strideZoomAndExposureStayInRange() {
        // The factor follows the longer side wherever it lies: 10000 gives 4, 8193 gives 2 and
        // 4096 gives 1.
        assertEquals(4, QrScannerRules.photoDownscale(10000, 300));
        assertEquals(2, QrScannerRules.photoDownscale(100, 8193));
        assertEquals(1, QrScannerRules.photoDownscale(4096, 4096));
        // 1.0 EV in steps of 1/3 is index 3. −4.0 EV would be −12 and is clamped to −6. An empty
        // 0..0 range gives 0.
        assertEquals(3, QrScannerRules.exposureIndex(1.0, 1.0 / 3, -6, 6));
        assertEquals(-6, QrScannerRules.exposureIndex(-4.0, 1.0 / 3, -6, 6));
        assertEquals(0, QrScannerRules.exposureIndex(1.0, 1.0 / 3, 0, 0));
        // NaN falls back to the minimum and 8 is cut to the maximum 4. With min 4 above max 1, 8
        // is returned unchanged.
        assertEquals(1f, QrScannerRules.clampZoom(Float.NaN, 1f, 4f), 0f);
        assertEquals(4f, QrScannerRules.clampZoom(8f, 1f, 4f), 0f);
        assertEquals(8f, QrScannerRules.clampZoom(8f, 4f, 1f), 0f);
    }

    @Test
    public void framesBecomeStretchedNv21() {
        // 20..220 stretched to 0..255, inverted on request; chroma neutral, rounded up for odd sizes.
        byte[] gray = new byte[15];
        for (int i = 0; i < gray.length; i++) gray[i] = (byte) (i < 8 ? 20 : 220);
        // A 5×3 frame has 15 luma bytes plus 2 × ceil(5/2) × ceil(3/2) = 12 chroma bytes, 27 in
        // all. Luma 20 stretches to 0, luma 220 to 255, and chroma is the neutral 0x80.
        byte[] nv21 = QrScannerRules.nv21FromLuminance(gray, 5, 3, false);
        assertEquals(27, nv21.length);
        assertEquals(0, nv21[0] & 0xFF);
        assertEquals(255, nv21[14] & 0xFF);
        assertEquals(0x80, nv21[26] & 0xFF);
        assertEquals(255, QrScannerRules.nv21FromLuminance(gray, 5, 3, true)[0] & 0xFF);
        // A strided Y plane is packed row by row; the short last row stays zero where missing.
        byte[] strided = {1, 2, 9, 3, 4, 9, 5};
        // A 2-wide, 3-high plane with a row stride of 3 packs to 1, 2, 3, 4, 5. The last row has
        // only one byte, so packed[5] stays 0.
        byte[] packed = QrScannerRules.nv21Gray(strided, 2, 3, 3, false);
        assertEquals(2, packed[1]);
        assertEquals(3, packed[2]);
        assertEquals(0, packed[5]);
    }
}
