// Stand-in for CameraX's Camera2CameraInfo (androidx.camera is AARs, not on a Maven class path; the camera is
// androidx.camera.core.StandInCamera, whose picture comes from an image file).
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.StandInCamera;

public final class Camera2CameraInfo {
    private final StandInCamera camera;

    private Camera2CameraInfo(StandInCamera camera) {
        this.camera = camera;
    }

    public static Camera2CameraInfo from(CameraInfo info) {
        if (!(info instanceof StandInCamera)) throw new IllegalArgumentException("CameraInfo doesn't contain Camera2 implementation.");
        return new Camera2CameraInfo((StandInCamera) info);
    }

    /** Null for what the camera does not report. */
    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return camera.characteristic(key);
    }
}
