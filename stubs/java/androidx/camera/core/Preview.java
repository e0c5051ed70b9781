// Stand-in for CameraX's Preview (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /**
     * Where the preview goes (a PreviewView). CameraX hands it a SurfaceRequest; the stand-in camera
     * hands it each new picture, on the main thread.
     */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    volatile SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        StandInCamera bound = camera;
        if (bound != null) bound.showPreview();
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
