package br.com.albeto.app.qr;

/**
 * Pure, Android-free rules for the in-app QR scanner: the frame loop's
 * branching and buffer-shape decisions, kept here so they are unit-testable
 * off-device. Decoding itself goes through [ZxingReader].
 */
public final class QrScannerRules {

    // ── Decode loop ─────────────────────────────────────────────────────

    /** The preparation applied to a frame before it is decoded. */
    public enum Attempt {
        /** Feed the frame through ZXing exactly as captured. */
        NORMAL,
        /** Feed a contrast-stretched grayscale derivative. */
        GRAY,
        /** Feed a bitwise-inverted grayscale derivative. */
        INVERTED
    }

    /**
     * This order fixes the cycle: frame 0 NORMAL, 1 GRAY, 2 INVERTED, 3 NORMAL again.
     */
    private static final Attempt[] ROTATION = {Attempt.NORMAL, Attempt.GRAY, Attempt.INVERTED};

    /** The attempt for a frame index; cycles [NORMAL], [GRAY], [INVERTED]. Negative indices use their absolute value. */
    public static Attempt attemptForFrame(long index) {
        // Example: index -4 gives 4 % 3 = 1, so GRAY.
        return ROTATION[(int) (Math.abs(index) % ROTATION.length)];
    }

    /**
     * The longest edge a still-photo decode may scan at full resolution;
     * anything larger is decoded at a stride.
     */
    public static final int MAX_PHOTO_SIDE = 4096;

    /**
     * The power-of-two decimate stride that brings a still photo within
     * [MAX_PHOTO_SIDE] on its longest edge; 1 means scan at full resolution.
     */
    public static int photoDownscale(int width, int height) {
        // Width 10000 gives 10000, then 5000, then 2500, so the stride is 4. The division is
        // integer: 8193 / 2 = 4096 is not over the limit, so the stride is 2. Non-positive sizes
        // return 1.
        int longEdge = Math.max(width, height);
        int scale = 1;
        while (longEdge / scale > MAX_PHOTO_SIDE) scale *= 2;
        return scale;
    }

    // ── Camera controller (exposure and zoom) ───────────────────────────

    /** Zoom levels 1x and 2x. */
    public static final float ZOOM_1X = 1.0f;
    public static final float ZOOM_2X = 2.0f;

    /**
     * The exposure compensation index for a stop offset (stops divided by the
     * step, rounded) clamped to the device range. A device with no exposure
     * range, an inverted range or a non-positive step returns 0.
     */
    public static int exposureIndex(double stops, double step, int lower, int upper) {
        // Both bounds at zero is how a device without exposure compensation reports its range.
        if (step <= 0 || lower > upper || (lower == 0 && upper == 0)) return 0;
        // Example: 1.0 stop at a step of 1/3 rounds to index 3, then is clamped into [lower,
        // upper].
        long index = Math.round(stops / step);
        return (int) Math.max(lower, Math.min(upper, index));
    }

    /** Clamp a stored zoom into a device's range; NaN resolves to the floor, an inverted range leaves the value as is. */
    public static float clampZoom(float value, float lower, float upper) {
        // NaN must be caught first because Math.max and Math.min would pass it through.
        if (Float.isNaN(value)) return lower;
        if (lower > upper) return value;
        return Math.max(lower, Math.min(upper, value));
    }

    // ── Frame adaptation: camera buffers → the decoders' luminance input ──

    /**
     * Copy the Y plane of a strided camera buffer into tightly packed rows
     * (missing bytes at the end stay zero) and pack it as NV21.
     */
    public static byte[] nv21Gray(byte[] nv21, int width, int height, int rowStride, boolean invert) {
        // The array starts zero-filled, which is what leaves the missing tail bytes at zero.
        byte[] gray = new byte[width * height];
        for (int row = 0; row < height; row++) {
            int source = row * rowStride;
            int target = row * width;
            // Rows that run past the end of a short buffer copy only what exists. A row starting
            // past the end copies nothing.
            int count = Math.min(width, Math.max(0, nv21.length - source));
            if (count > 0) {
                System.arraycopy(nv21, source, gray, target, count);
            }
        }
        return nv21FromLuminance(gray, width, height, invert);
    }

    /** Bt.601 luminance from packed ARGB, the single-plane decoders' [0..255] input. */
    public static byte[] luminanceFromArgb(int[] argb) {
        byte[] gray = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The weights add up to 256, so >> 8 is a weighted average and +128 rounds it.
            // Example: pure white is (255*256 + 128) >> 8 = 255.
            gray[i] = (byte) ((r * 77 + g * 150 + b * 29 + 128) >> 8);
        }
        return gray;
    }

    /**
     * Pack tightly packed luminance into an NV21-shaped buffer: the Y plane
     * remapped through the contrast table, then the interleaved chroma plane
     * (rounded up for odd dimensions) filled with neutral 128.
     */
    public static byte[] nv21FromLuminance(byte[] gray, int width, int height, boolean invert) {
        int chromaW = (width + 1) / 2;
        // Example: 5x3 gives chromaW 3 and 2 chroma rows, so 15 + 2*3*2 = 27 bytes.
        byte[] nv21 = new byte[width * height + 2 * chromaW * ((height + 1) / 2)];
        int[] table = contrastMap(gray, width * height, invert);
        // & 0xFF reads the signed byte as a 0..255 table index.
        for (int i = 0; i < width * height; i++) nv21[i] = (byte) table[gray[i] & 0xFF];
        // 0x80 is neutral chroma, so the frame stays gray.
        for (int i = width * height; i < nv21.length; i++) nv21[i] = (byte) 0x80;
        return nv21;
    }

    /**
     * The 256-entry contrast LUT for a frame: stretches the 2nd..98th
     * percentile range to 0..255 when it spans at least 8 levels, and
     * optionally inverts.
     */
    static int[] contrastMap(byte[] gray, int size, boolean invert) {
        int[] histogram = new int[256];
        for (int i = 0; i < size; i++) histogram[gray[i] & 0xFF]++;
        int low = percentile(histogram, size, 0.02);
        int high = percentile(histogram, size, 0.98);
        // Below 8 levels the table stays identity; this also keeps high - low from being zero in
        // the division below.
        boolean stretch = high - low >= 8;
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            // Example: low 20, high 220, v 120 gives 100*255/200 = 127. Values outside low..high
            // clamp to 0 or 255.
            int value = stretch ? clamp((v - low) * 255 / (high - low), 0, 255) : v;
            table[v] = invert ? 255 - value : value;
        }
        return table;
    }

    private static int percentile(int[] histogram, int size, double p) {
        if (size <= 0) return 0;
        // Example: 1000 pixels at p 0.02 give target 20, the first level where the running count
        // reaches 20.
        long target = (long) Math.ceil(size * p);
        long running = 0;
        for (int v = 0; v < 256; v++) {
            running += histogram[v];
            // running > 0 stops a zero target from returning an empty leading level.
            if (running >= target && running > 0) return v;
        }
        return 255;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private QrScannerRules() {
    }
}
