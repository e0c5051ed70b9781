// Stand-in for CameraX's MeteringPointFactory (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

/** Turns a point of a surface into a MeteringPoint. */
public abstract class MeteringPointFactory {
    public static final float DEFAULT_POINT_SIZE = 0.15f;

    public final MeteringPoint createPoint(float x, float y) {
        return createPoint(x, y, DEFAULT_POINT_SIZE);
    }

    public abstract MeteringPoint createPoint(float x, float y, float size);
}
