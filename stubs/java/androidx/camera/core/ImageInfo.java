// Stand-in for CameraX's ImageInfo (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

public interface ImageInfo {
    /** How far clockwise the image must turn to stand upright for the target rotation. */
    int getRotationDegrees();

    long getTimestamp();
}
