// Stand-in for CameraX's Camera2CameraControl (androidx.camera is AARs, not on a Maven class path; the camera is
// androidx.camera.core.StandInCamera, whose picture comes from an image file).
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraControl;
import androidx.camera.core.StandInCamera;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collections;

public final class Camera2CameraControl {
    private final StandInCamera camera;

    private Camera2CameraControl(StandInCamera camera) {
        this.camera = camera;
    }

    public static Camera2CameraControl from(CameraControl control) {
        if (!(control instanceof StandInCamera)) throw new IllegalArgumentException("CameraControl doesn't contain Camera2 implementation.");
        return new Camera2CameraControl((StandInCamera) control);
    }

    /** Replaces the options set before. */
    public ListenableFuture<Void> setCaptureRequestOptions(CaptureRequestOptions options) {
        camera.setRequestOptions(options.options);
        return Futures.immediateFuture(null);
    }

    public ListenableFuture<Void> clearCaptureRequestOptions() {
        camera.setRequestOptions(Collections.emptyMap());
        return Futures.immediateFuture(null);
    }
}
