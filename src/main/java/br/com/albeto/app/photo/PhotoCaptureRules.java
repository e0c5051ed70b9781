package br.com.albeto.app.photo;

import android.view.Surface;

/**
 * Pure rules of the bike-photo capture: sizes, sampling, rotation and
 * result codes, free of camera and UI.
 */
public final class PhotoCaptureRules {

    private PhotoCaptureRules() {
        // static rules only
    }

    /** Stable machine codes of the capture result. */
    public static final String CAMERA_UNAVAILABLE = "camera_unavailable";
    public static final String CAMERA_PERMISSION = "camera_permission";
    public static final String CANCELLED = "cancelled";
    /** The session survived but a capture failed before the rider left. */
    public static final String CAPTURE_FAILED = "capture_failed";

    /** The longest side of the saved JPEG. */
    public static final int MAX_SIDE = 1600;

    public static final int JPEG_QUALITY = 85;

    /** Maps a raw failure code to camera_unavailable, or capture_failed for anything else. */
    public static String failureCode(String rawCode) {
        // Null or any unknown code maps to capture_failed.
        return CAMERA_UNAVAILABLE.equals(rawCode) ? CAMERA_UNAVAILABLE : CAPTURE_FAILED;
    }

    /**
     * [width, height] of the final JPEG: downscaled to fit {@link #MAX_SIDE}
     * keeping the aspect. No upscaling — a small frame arrives small.
     */
    public static int[] targetSize(int width, int height) {
        int longest = Math.max(width, height);
        if (longest <= MAX_SIDE)
            return new int[] { width, height };

        // For example, 4000x3000 scales by 0.4 to 1600x1200. The max(1, …) keeps a very thin frame
        // at least one pixel wide or tall, e.g. 10000x3 gives 1600x1.
        double scale = (double) MAX_SIDE / (double) longest;
        return new int[] {
                Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))
        };
    }

    /** Power-of-two subsampling to decode only what will be kept. */
    public static int sampleSize(int width, int height) {
        int sample = 1;
        int longest = Math.max(width, height);
        // Largest power of two that still leaves the longest side at MAX_SIDE or more, with
        // integer division: 4000 gives 2 (2000), 6400 gives 4 (1600), and 3199 gives 1.
        while (longest / (sample * 2) >= MAX_SIDE)
            sample *= 2;
        return sample;
    }

    /**
     * Turns an accelerometer angle (clockwise, 0 = portrait natural) into one of
     * the four surface rotations. An unknown angle (flat on the table) keeps
     * the current value.
     */
    public static int targetRotation(int orientation, int current) {
        // A negative angle, such as the listener's unknown value, keeps the current rotation.
        if (orientation < 0)
            return current;

        // The modulo folds 360 into 0.
        int angle = orientation % 360;
        // The surface rotation runs opposite to the phone's turn: turning it clockwise near 90°
        // gives ROTATION_270. Angles from 315° to 44° fall through to ROTATION_0.
        if (angle >= 45 && angle < 135)
            return Surface.ROTATION_270;
        if (angle >= 135 && angle < 225)
            return Surface.ROTATION_180;
        if (angle >= 225 && angle < 315)
            return Surface.ROTATION_90;
        return Surface.ROTATION_0;
    }
}
