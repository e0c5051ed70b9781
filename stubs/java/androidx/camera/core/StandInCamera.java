// The camera behind the CameraX stand-in: a plain back camera whose sensor sees one picture, the
// image file named by the system property "camera.image" (or the environment variable
// CAMERA_IMAGE). Without a readable file name there is no back camera; a file that can't be decoded
// is a camera that fails to open (CLOSED with a critical ERROR_CAMERA_FATAL_ERROR).
//
// While open it makes 10 frames a second: the picture cropped by the digital zoom (1x to 4x) and
// brightened or darkened by the exposure compensation (-2 to +2 EV in thirds). Analysis gets them
// as YUV_420_888, the preview as bitmaps, a capture as a JPEG. The sensor is mounted upright
// (orientation 0), so a capture's rotation is the target rotation turned back.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInCamera implements Camera, CameraControl, CameraInfo, ExposureState {
    public static final String IMAGE_PROPERTY = "camera.image";
    public static final String IMAGE_ENV = "CAMERA_IMAGE";

    static final long FRAME_MS = 100;
    static final float MAX_ZOOM = 4f;
    static final Rational EV_STEP = new Rational(1, 3);
    static final Range<Integer> EV_RANGE = new Range<>(-6, 6);

    private final List<UseCase> useCases = new CopyOnWriteArrayList<>();
    private final MutableLiveData<CameraState> state =
            new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(zoom(1f));
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile float zoomRatio = 1f;
    private volatile int evIndex = 0;
    private volatile boolean torch;
    private volatile Map<CaptureRequest.Key<?>, Object> requestOptions = Collections.emptyMap();
    private volatile Bitmap sensor;
    private ScheduledExecutorService clock;
    /** The last rendered picture, for the zoom and exposure it was made with. */
    private volatile Rendered rendered;

    /** The image file the sensor sees, or null when the run names none. */
    public static File imageFile() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) path = System.getenv(IMAGE_ENV);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** A back camera exists when the run names an image file that is there. */
    public static boolean present() {
        File file = imageFile();
        return file != null && file.isFile();
    }

    // Binding (ProcessCameraProvider's side).

    public void attach(UseCase useCase) {
        if (useCases.contains(useCase)) return;
        useCase.camera = this;
        useCases.add(useCase);
        if (useCase instanceof Preview) showPreview();
    }

    public void detachAll() {
        for (UseCase useCase : useCases) useCase.camera = null;
        useCases.clear();
    }

    public boolean isOpen() {
        return sensor != null;
    }

    /** Main thread. Reads the picture and starts the frames. */
    public void open() {
        if (clock != null) return;
        state.setValue(CameraState.create(CameraState.Type.OPENING));
        File file = imageFile();
        Bitmap picture = null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Only a file a decoder knows is a picture: its bounds come with a mime type (Robolectric's
            // legacy decoder makes a placeholder bitmap of anything else).
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, bounds);
            if (bounds.outMimeType != null) picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException unreadable) {
            // Left null: the camera fails to open.
        }
        if (picture == null) {
            state.setValue(CameraState.create(CameraState.Type.CLOSED,
                    CameraState.StateError.create(CameraState.ERROR_CAMERA_FATAL_ERROR)));
            return;
        }
        sensor = picture.getConfig() == Bitmap.Config.ARGB_8888 ? picture : picture.copy(Bitmap.Config.ARGB_8888, false);
        rendered = null;
        clock = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread thread = new Thread(run, "stand-in-camera");
            thread.setDaemon(true);
            return thread;
        });
        state.setValue(CameraState.create(CameraState.Type.OPEN));
        clock.scheduleWithFixedDelay(this::tick, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** Main thread. Stops the frames. */
    public void close() {
        if (clock == null) return;
        clock.shutdownNow();
        clock = null;
        sensor = null;
        torch = false;
        state.setValue(CameraState.create(CameraState.Type.CLOSED));
    }

    private void tick() {
        Rendered before = rendered;
        Rendered now = render();
        if (now == null) return;
        if (now != before) showPreview();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).offer(() -> now.yuvFrame());
            }
        }
    }

    /** Hands the current picture to every preview, on the main thread. */
    void showPreview() {
        Rendered now = rendered;
        if (now == null) return;
        main.post(() -> {
            for (UseCase useCase : useCases) {
                if (useCase instanceof Preview) {
                    Preview.SurfaceProvider provider = ((Preview) useCase).surfaceProvider;
                    if (provider != null) provider.onFrame(now.bitmap);
                }
            }
        });
    }

    /** The picture as the sensor sees it now; null while closed. */
    private synchronized Rendered render() {
        Bitmap source = sensor;
        if (source == null) return null;
        float zoom = zoomRatio;
        int ev = evIndex;
        Rendered last = rendered;
        if (last != null && last.zoom == zoom && last.ev == ev && last.source == source) return last;
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap frame = source;
        if (zoom > 1f) {
            int w = Math.max(1, Math.round(width / zoom));
            int h = Math.max(1, Math.round(height / zoom));
            Bitmap crop = Bitmap.createBitmap(source, (width - w) / 2, (height - h) / 2, w, h);
            frame = Bitmap.createScaledBitmap(crop, width, height, true);
        }
        if (ev != 0) {
            double gain = Math.pow(2, ev * EV_STEP.doubleValue());
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                argb[i] = (c & 0xFF000000) | scale(c >> 16, gain) << 16 | scale(c >> 8, gain) << 8 | scale(c, gain);
            }
            frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
        rendered = new Rendered(source, zoom, ev, frame);
        return rendered;
    }

    private static int scale(int channel, double gain) {
        return (int) Math.min(255, Math.round((channel & 0xFF) * gain));
    }

    /** A JPEG of the current picture, or null while closed. */
    ImageProxy capture(int targetRotation) {
        Rendered now = render();
        if (now == null) return null;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!now.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) {
            throw new IllegalStateException("JPEG encoding failed");
        }
        // Back camera: relative rotation = sensor orientation (0) - target rotation.
        int rotation = (360 - 90 * targetRotation) % 360;
        byte[] bytes = jpeg.toByteArray();
        return new Frame(ImageFormat.JPEG, now.bitmap, rotation,
                new Plane[] {new Plane(ByteBuffer.wrap(bytes), bytes.length, 1)}, null);
    }

    // Camera, CameraControl, CameraInfo, ExposureState.

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        if (!isOpen()) return Futures.immediateFailedFuture(new IllegalStateException("Camera is not active."));
        // Only a flag is recorded, and frames stay the same whether the torch is on or off,
        // whereas CameraX switches the flash unit's torch.
        torch = on;
        return Futures.immediateFuture(null);
    }

    public boolean torchOn() {
        return torch;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < 1f || ratio > MAX_ZOOM) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range [1, " + MAX_ZOOM + "]"));
        }
        // Nothing checks that the camera is open, so a closed camera takes the ratio and posts a
        // new zoom state, whereas CameraX fails the future with "Camera is not active" while the
        // camera is inactive.
        zoomRatio = ratio;
        zoomState.postValue(zoom(ratio));
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        // A picture is always in focus; metering is the exposure compensation's job here.
        if (!isOpen()) return Futures.immediateFailedFuture(new IllegalStateException("Camera is not active."));
        // The action is ignored and the future completes with null, whereas CameraX's
        // startFocusAndMetering takes the action's points into account and completes with a
        // FocusMeteringResult.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
        if (!EV_RANGE.contains(value)) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("Requested ExposureCompensation " + value + " is not within valid range"));
        }
        // The index is stored even while the camera is closed and the future completes at once,
        // whereas CameraX fails the future while the camera is not active.
        evIndex = value;
        return Futures.immediateFuture(value);
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return state;
    }

    @Override
    public ExposureState getExposureState() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public boolean hasFlashUnit() {
        // Always true, whereas CameraX reports whether the bound camera actually has a flash unit.
        return true;
    }

    @Override
    public int getExposureCompensationIndex() {
        return evIndex;
    }

    @Override
    public Range<Integer> getExposureCompensationRange() {
        // Always -6 to 6, which is -2 to +2 EV in steps of 1/3, whereas CameraX reports the range
        // given by the camera's characteristics.
        return EV_RANGE;
    }

    @Override
    public Rational getExposureCompensationStep() {
        return EV_STEP;
    }

    @Override
    public boolean isExposureCompensationSupported() {
        // Always true, whereas CameraX reports whether the bound camera supports exposure
        // compensation.
        return true;
    }

    // Camera2 interop.

    /** Only what a plain camera reports: backward-compatible capability, upright sensor, facing back. */
    @SuppressWarnings("unchecked")
    public <T> T characteristic(CameraCharacteristics.Key<T> key) {
        if (key.equals(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
            return (T) new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE};
        }
        if (key.equals(CameraCharacteristics.SENSOR_ORIENTATION)) return (T) Integer.valueOf(0);
        if (key.equals(CameraCharacteristics.LENS_FACING)) return (T) Integer.valueOf(CameraMetadata.LENS_FACING_BACK);
        return null;
    }

    /** The capture-request options set through Camera2CameraControl; without manual sensor they change no frame. */
    public void setRequestOptions(Map<CaptureRequest.Key<?>, Object> options) {
        requestOptions = Collections.unmodifiableMap(new HashMap<>(options));
    }

    public Map<CaptureRequest.Key<?>, Object> requestOptions() {
        return requestOptions;
    }

    private static ZoomState zoom(float ratio) {
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMaxZoomRatio() {
                return MAX_ZOOM;
            }

            @Override
            public float getMinZoomRatio() {
                return 1f;
            }
        };
    }

    /** One rendered picture and its YUV_420_888 planes, made once. */
    private static final class Rendered {
        final Bitmap source;
        final float zoom;
        final int ev;
        final Bitmap bitmap;
        private byte[][] yuv;

        Rendered(Bitmap source, float zoom, int ev, Bitmap bitmap) {
            this.source = source;
            this.zoom = zoom;
            this.ev = ev;
            this.bitmap = bitmap;
        }

        synchronized Frame yuvFrame() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int chromaWidth = (width + 1) / 2;
            if (yuv == null) {
                int[] argb = new int[width * height];
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                byte[] y = new byte[width * height];
                byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
                byte[] v = new byte[u.length];
                // Full-range BT.601, chroma from the top-left pixel of each 2x2 block.
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = argb[row * width + col];
                        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                        y[row * width + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                        if (row % 2 == 0 && col % 2 == 0) {
                            int at = (row / 2) * chromaWidth + col / 2;
                            u[at] = (byte) clamp(Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128));
                            v[at] = (byte) clamp(Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128));
                        }
                    }
                }
                yuv = new byte[][] {y, u, v};
            }
            Plane[] planes = {
                new Plane(ByteBuffer.wrap(yuv[0]).asReadOnlyBuffer(), width, 1),
                new Plane(ByteBuffer.wrap(yuv[1]).asReadOnlyBuffer(), chromaWidth, 1),
                new Plane(ByteBuffer.wrap(yuv[2]).asReadOnlyBuffer(), chromaWidth, 1),
            };
            return new Frame(ImageFormat.YUV_420_888, bitmap, 0, planes, SystemClock.elapsedRealtimeNanos());
        }

        private static long clamp(long value) {
            return Math.max(0, Math.min(255, value));
        }
    }

    static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** One frame handed out; closing it frees the analyzer for the next. */
    static final class Frame implements ImageProxy, ImageInfo {
        private final int format;
        private final Bitmap bitmap;
        private final int rotation;
        private final Plane[] planes;
        private final long timestamp;
        private final Image image;
        volatile Runnable onClose;
        private boolean closed;

        Frame(int format, Bitmap bitmap, int rotation, Plane[] planes, Long timestamp) {
            this.format = format;
            this.bitmap = bitmap;
            this.rotation = rotation;
            this.planes = planes;
            this.timestamp = timestamp != null ? timestamp : SystemClock.elapsedRealtimeNanos();
            this.image = format == ImageFormat.YUV_420_888 ? new MediaImage() : null;
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            Runnable after = onClose;
            if (after != null) after.run();
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes.clone();
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public Bitmap toBitmap() {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Override
        public int getRotationDegrees() {
            return rotation;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        /** The same planes as a media image, for ML Kit's fromMediaImage. */
        private final class MediaImage extends Image {
            @Override
            public int getFormat() {
                return format;
            }

            @Override
            public int getWidth() {
                return bitmap.getWidth();
            }

            @Override
            public int getHeight() {
                return bitmap.getHeight();
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                Image.Plane[] out = new Image.Plane[planes.length];
                for (int i = 0; i < planes.length; i++) {
                    StandInCamera.Plane plane = planes[i];
                    out[i] = new Image.Plane() {
                        @Override
                        public int getRowStride() {
                            return plane.getRowStride();
                        }

                        @Override
                        public int getPixelStride() {
                            return plane.getPixelStride();
                        }

                        @Override
                        public ByteBuffer getBuffer() {
                            return plane.getBuffer().duplicate();
                        }
                    };
                }
                return out;
            }

            @Override
            public void close() {
                Frame.this.close();
            }
        }
    }
}
