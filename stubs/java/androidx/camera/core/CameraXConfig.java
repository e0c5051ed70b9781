// Stand-in for CameraX's CameraXConfig (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

public final class CameraXConfig {
    private final CameraSelector availableCamerasLimiter;
    private final int minimumLoggingLevel;

    private CameraXConfig(CameraSelector limiter, int minimumLoggingLevel) {
        this.availableCamerasLimiter = limiter;
        this.minimumLoggingLevel = minimumLoggingLevel;
    }

    /** The cameras CameraX may use, null for all. */
    public CameraSelector getAvailableCamerasLimiter() {
        return availableCamerasLimiter;
    }

    public int getMinimumLoggingLevel() {
        return minimumLoggingLevel;
    }

    public static final class Builder {
        private CameraSelector limiter;
        private int minimumLoggingLevel = android.util.Log.DEBUG;

        public Builder() {}

        public static Builder fromConfig(CameraXConfig config) {
            Builder builder = new Builder();
            builder.limiter = config.availableCamerasLimiter;
            builder.minimumLoggingLevel = config.minimumLoggingLevel;
            return builder;
        }

        public Builder setAvailableCamerasLimiter(CameraSelector limiter) {
            this.limiter = limiter;
            return this;
        }

        public Builder setMinimumLoggingLevel(int level) {
            this.minimumLoggingLevel = level;
            return this;
        }

        public CameraXConfig build() {
            return new CameraXConfig(limiter, minimumLoggingLevel);
        }
    }
}
