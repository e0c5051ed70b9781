// Stand-in for CameraX's ImageProxy (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** The YUV frame as a media image; null for a JPEG capture. */
    Image getImage();

    Bitmap toBitmap();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
