// Stand-in for CameraX's CameraInfo (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<CameraState> getCameraState();

    ExposureState getExposureState();

    LiveData<ZoomState> getZoomState();

    boolean hasFlashUnit();
}
