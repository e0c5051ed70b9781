// Stand-in for CameraX's PreviewView (androidx.camera is AARs, not on a Maven class path; the camera is
// androidx.camera.core.StandInCamera, whose picture comes from an image file).
// It shows each picture the camera hands its surface provider, scaled as the scale type says.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    public enum StreamState { IDLE, STREAMING }

    private final ImageView picture;
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private Bitmap shown;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        picture = new ImageView(context);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setScaleType(scaleType);
    }

    public void setScaleType(ScaleType type) {
        scaleType = type;
        switch (type) {
            case FIT_START: picture.setScaleType(ImageView.ScaleType.FIT_START); break;
            case FIT_CENTER: picture.setScaleType(ImageView.ScaleType.FIT_CENTER); break;
            case FIT_END: picture.setScaleType(ImageView.ScaleType.FIT_END); break;
            // ImageView crops only around the centre.
            default: picture.setScaleType(ImageView.ScaleType.CENTER_CROP); break;
        }
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /** Called on the main thread with each new picture, null when the stream stops. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame -> {
            shown = frame;
            picture.setImageBitmap(frame);
            StreamState now = frame == null ? StreamState.IDLE : StreamState.STREAMING;
            if (streamState.getValue() != now) streamState.setValue(now);
        };
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    /** The picture on screen, or null before the first one. */
    public Bitmap getBitmap() {
        return shown;
    }

    /** Points as fractions of this view's size. */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory() {
            @Override
            public MeteringPoint createPoint(float x, float y, float size) {
                return new MeteringPoint(x / Math.max(1, getWidth()), y / Math.max(1, getHeight()), size);
            }
        };
    }
}
