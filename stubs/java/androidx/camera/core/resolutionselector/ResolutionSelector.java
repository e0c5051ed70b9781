// Stand-in for CameraX's ResolutionSelector (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
// The stand-in camera's sensor has one size, the picture's own, so every strategy falls back to it.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private final AspectRatioStrategy aspectRatioStrategy;
    private final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(AspectRatioStrategy aspect, ResolutionStrategy resolution) {
        this.aspectRatioStrategy = aspect;
        this.resolutionStrategy = resolution;
    }

    public AspectRatioStrategy getAspectRatioStrategy() {
        return aspectRatioStrategy;
    }

    public ResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    public static final class Builder {
        private AspectRatioStrategy aspect = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        private ResolutionStrategy resolution;

        public Builder setAspectRatioStrategy(AspectRatioStrategy aspect) {
            this.aspect = aspect;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy resolution) {
            this.resolution = resolution;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(aspect, resolution);
        }
    }
}
