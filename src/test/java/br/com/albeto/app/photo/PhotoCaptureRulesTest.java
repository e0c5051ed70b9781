/*
 * Checks the pure rules behind photo capture: which failure codes are kept, the output size and
 * decode sample size for a longest-side limit, and the target rotation chosen from an orientation
 * angle.
 */
package br.com.albeto.app.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Surface;
import org.junit.Test;

public class PhotoCaptureRulesTest {
    @Test
    public void onlyAnUnavailableCameraKeepsItsCode() {
        // Only camera_unavailable passes through; null and any other code, "cancelled" included,
        // become capture_failed.
        assertEquals("camera_unavailable", PhotoCaptureRules.failureCode("camera_unavailable"));
        assertEquals("capture_failed", PhotoCaptureRules.failureCode(null));
        assertEquals("capture_failed", PhotoCaptureRules.failureCode("cancelled"));
    }

    @Test
    public void sizeAndSampleKeepTheLongestSideAtTheLimit() {
        // 4000×3000 is scaled by 1600/4000 = 0.4 to 1600×1200. For 10000×3 the short side would be
        // 0.48 and is kept at 1. 800×600 is already within the limit and stays unchanged.
        assertArrayEquals(new int[] {1600, 1200}, PhotoCaptureRules.targetSize(4000, 3000));
        assertArrayEquals(new int[] {1600, 1}, PhotoCaptureRules.targetSize(10000, 3));
        assertArrayEquals(new int[] {800, 600}, PhotoCaptureRules.targetSize(800, 600));
        // The sample is the largest power of two that keeps the long side at 1600 or more: 4000/2
        // = 2000 but 4000/4 = 1000, so 2. 6400/4 = 1600, so 4. 3199/2 = 1599.5, so 1.
        assertEquals(2, PhotoCaptureRules.sampleSize(4000, 3000));
        assertEquals(4, PhotoCaptureRules.sampleSize(3000, 6400));
        assertEquals(1, PhotoCaptureRules.sampleSize(3199, 100));
    }

    @Test
    public void rotationRunsAgainstTheTurnAndKeepsAnUnknownAngle() {
        // An angle of -1 keeps the current rotation. Otherwise the rotation runs opposite the
        // turn: 90° gives ROTATION_270 and 300° gives ROTATION_90. Starting from ROTATION_90, both
        // 320° and 360° give ROTATION_0.
        assertEquals(Surface.ROTATION_180, PhotoCaptureRules.targetRotation(-1, Surface.ROTATION_180));
        assertEquals(Surface.ROTATION_270, PhotoCaptureRules.targetRotation(90, Surface.ROTATION_0));
        assertEquals(Surface.ROTATION_180, PhotoCaptureRules.targetRotation(200, Surface.ROTATION_0));
        assertEquals(Surface.ROTATION_90, PhotoCaptureRules.targetRotation(300, Surface.ROTATION_0));
        assertEquals(Surface.ROTATION_0, PhotoCaptureRules.targetRotation(320, Surface.ROTATION_90));
        assertEquals(Surface.ROTATION_0, PhotoCaptureRules.targetRotation(360, Surface.ROTATION_90));
    }
}
