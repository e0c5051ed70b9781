// Stand-in for CameraX's Camera2Config (androidx.camera is AARs, not on a Maven class path; the camera is
// androidx.camera.core.StandInCamera, whose picture comes from an image file).
package androidx.camera.camera2;

import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private Camera2Config() {}

    public static CameraXConfig defaultConfig() {
        return new CameraXConfig.Builder().build();
    }
}
