// Stand-in for CameraX's CameraControl (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    /** Fails with IllegalArgumentException outside the ZoomState's range. */
    ListenableFuture<Void> setZoomRatio(float ratio);

    ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action);

    /** Fails with IllegalArgumentException outside the ExposureState's range. */
    ListenableFuture<Integer> setExposureCompensationIndex(int value);
}
