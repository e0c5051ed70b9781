/*
 * Runs a back-camera viewfinder with CameraX, shoots one picture on shutter tap and ends with a
 * result code. The camera is bound in onStart and unbound in onStop, so coming back to the screen
 * binds a fresh session. The finished flag is set at most once, by whichever of complete, cancel
 * or fail runs first; after that, no further bind, shot or result happens. Pictures arrive on a
 * single worker thread, where they are decoded, scaled and rotated with PhotoCaptureRules and
 * written to captureFile, before the UI thread finishes the screen. A failed shot only re-enables
 * the shutter, while camera-level errors end the screen.
 */
package br.com.albeto.app.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import br.com.albeto.app.R;
import br.com.albeto.projection.DashLogWriter;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photographs the bike with the back camera and writes one JPEG to the cache.
 *
 * The result code tells the caller whether the photo was saved, the screen was
 * cancelled, or the capture failed (with an error code in {@link #EXTRA_ERROR}).
 * A failed shot keeps the camera session open so the rider can retry.
 */
public class PhotoCaptureActivity extends AppCompatActivity {

    /**
     * RESULT_FIRST_USER is the first code free for app use, so it never clashes with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER;
    public static final String EXTRA_ERROR = "error";

    // Requested 4:3 capture resolution; the saved JPEG is downscaled afterwards.
    private static final Size CAPTURE_SIZE = new Size(1920, 1440);
    private static final String TAG = "AlbeToPhoto";

    /**
     * Receives the takePicture callbacks, so decoding and file writing stay off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * compareAndSet on this flag lets only the first finishing path set a result.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private PreviewView preview;
    private TextView status;
    private View shutter;
    private OrientationEventListener tilt;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private ImageCapture imageCapture;
    /**
     * Written by the orientation listener, read when binding and again at the shot.
     */
    private int rotation = Surface.ROTATION_0;
    /**
     * Reset only on failure, because a successful shot finishes the screen.
     */
    private boolean capturing = false;
    /**
     * Decides whether leaving counts as cancellation or failure.
     */
    private boolean captureFailed = false;

    /** Where the capture lands. */
    public static File captureFile(Context context) {
        // Static, so the caller can find the JPEG without an instance. Each capture overwrites the
        // same file.
        return new File(new File(context.getCacheDir(), "bike-photo"), "capture.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preview = findViewById(R.id.photo_preview);
        // Shows the whole camera frame, letterboxed, instead of cropping it.
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        status = findViewById(R.id.photo_status);
        shutter = findViewById(R.id.photo_shutter);

        respectSystemBars(findViewById(R.id.photo_top), true);
        respectSystemBars(findViewById(R.id.photo_controls), false);

        shutter.setOnClickListener(v -> takePhoto());
        findViewById(R.id.photo_cancel).setOnClickListener(v -> leave());
        // Back goes through leave, so it is judged exactly like the cancel button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });

        // Keeps the capture's target rotation in step with how the phone is held.
        tilt = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // A flat phone reports a negative angle, which keeps the last rotation. For
                // example, 90 degrees gives ROTATION_270.
                rotation = PhotoCaptureRules.targetRotation(degrees, rotation);
                // A local copy, because releaseCamera can null the field between the check and the
                // call.
                ImageCapture capture = imageCapture;
                if (capture != null)
                    capture.setTargetRotation(rotation);
            }
        };

        setUpFocusTap();
        log("screen opened");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the device cannot detect orientation, rotation stays at its last value, ROTATION_0 at
        // first.
        if (tilt != null && tilt.canDetectOrientation())
            tilt.enable();
        // Once a result is set, the camera is not started again.
        if (!finished.get())
            startCamera();
    }

    @Override
    protected void onStop() {
        // Leaving the screen releases the camera.
        if (tilt != null)
            tilt.disable();
        // Pairs with startCamera in onStart.
        releaseCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before release, so a provider listener still pending sees it and unbinds instead of
        // binding.
        finished.set(true);
        releaseCamera();
        worker.shutdown();
        super.onDestroy();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider
                .getInstance(this);
        // The listener runs on the main executor, so camera fields and views are only touched on
        // the UI thread.
        future.addListener(() -> {
            final ProcessCameraProvider provider;
            try {
                provider = future.get();
            } catch (Exception error) {
                Log.w(TAG, "camera provider unavailable", error);
                fail(PhotoCaptureRules.CAMERA_UNAVAILABLE, "camera provider unavailable");
                return;
            }
            cameraProvider = provider;
            // The provider can arrive after the screen has stopped or been destroyed. Binding then
            // would hold the camera, so it is unbound instead.
            boolean alreadyLeft = finished.get()
                    || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            if (alreadyLeft) {
                provider.unbindAll();
                return;
            }
            bindCamera(provider);
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ProcessCameraProvider provider) {
        try {
            // If hasCamera throws, the catch below reports camera_unavailable.
            if (!provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                fail(PhotoCaptureRules.CAMERA_UNAVAILABLE, "no back camera");
                return;
            }
            Preview stream = new Preview.Builder().build();
            stream.setSurfaceProvider(preview.getSurfaceProvider());

            // Asks for a 4:3 frame near CAPTURE_SIZE, taking the closest larger size first, then a
            // smaller one.
            ImageCapture capture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(rotation)
                    .setResolutionSelector(new ResolutionSelector.Builder()
                            .setAspectRatioStrategy(
                                    AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                            .setResolutionStrategy(new ResolutionStrategy(CAPTURE_SIZE,
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                            .build())
                    .build();

            // Clears earlier use cases, so rebinding after another onStart does not clash with the
            // old session.
            provider.unbindAll();
            Camera bound = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                    stream, capture);
            camera = bound;
            imageCapture = capture;

            // Drops this activity's earlier observers, so repeated binds don't stack onCameraState
            // calls if the same state object comes back.
            bound.getCameraInfo().getCameraState().removeObservers(this);
            bound.getCameraInfo().getCameraState().observe(this, PhotoCaptureActivity.this::onCameraState);
        } catch (Exception error) {
            Log.w(TAG, "camera could not be bound", error);
            fail(PhotoCaptureRules.CAMERA_UNAVAILABLE,
                    "camera could not be bound: " + error.getClass().getSimpleName());
        }
    }

    private void onCameraState(CameraState state) {
        CameraState.StateError error = state.getError();
        if (error == null)
            return;
        // Every camera error is logged, whatever its type.
        log("camera error " + error.getCode() + " (" + error.getType() + ")");
        // Only a critical error ends the session; other errors are only logged.
        if (error.getType() == CameraState.ErrorType.CRITICAL)
            fail(PhotoCaptureRules.CAMERA_UNAVAILABLE, "camera error " + error.getCode());
    }

    private void releaseCamera() {
        // unbindAll errors are swallowed because this also runs from onStop and onDestroy, where
        // nothing can report them.
        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) {
            try {
                provider.unbindAll();
            } catch (Exception ignored) {
            }
        }
        camera = null;
        imageCapture = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpFocusTap() {
        // On finger lift, focus and exposure move to the tapped point and return to automatic
        // after five seconds. Returning true consumes every touch, so performClick stands in for
        // the click.
        preview.setOnTouchListener((view, event) -> {
            Camera bound = camera;
            if (event.getAction() == MotionEvent.ACTION_UP && bound != null) {
                MeteringPoint point = preview.getMeteringPointFactory()
                        .createPoint(event.getX(), event.getY());
                bound.getCameraControl().startFocusAndMetering(
                        new FocusMeteringAction.Builder(point,
                                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                                .setAutoCancelDuration(5, TimeUnit.SECONDS)
                                .build());
                view.performClick();
            }
            return true;
        });
    }

    private void takePhoto() {
        ImageCapture capture = imageCapture;
        // Blocks a second tap during a shot, a shot with no bound camera, and a shot after the
        // result.
        if (capture == null || capturing || finished.get())
            return;
        capturing = true;
        shutter.setEnabled(false);
        showStatus(getString(R.string.photo_saving), false);
        // Set at the instant of the shot, not from a stale orientation read.
        capture.setTargetRotation(rotation);
        try {
            // The callback runs on worker, not the UI thread.
            capture.takePicture(worker, new ImageCapture.OnImageCapturedCallback() {
                @Override
                public void onCaptureSuccess(@NonNull ImageProxy image) {
                    try {
                        // Runs on the worker thread. Only complete is posted to the UI thread.
                        int[] size = save(image);
                        log("photo saved " + size[0] + "x" + size[1]);
                        runOnUiThread(() -> complete());
                    } catch (Exception | OutOfMemoryError error) {
                        Log.w(TAG, "photo could not be saved", error);
                        captureDidFail("save failed: " + error.getClass().getSimpleName());
                    } finally {
                        // The ImageProxy is closed even when save throws, so its camera buffer is
                        // always released.
                        image.close();
                    }
                }

                @Override
                public void onError(@NonNull ImageCaptureException error) {
                    Log.w(TAG, "capture failed", error);
                    captureDidFail("capture error " + error.getImageCaptureError());
                }
            });
        } catch (Exception error) {
            // A capture that cannot start re-enables the shutter so the rider can retry.
            Log.w(TAG, "capture could not start", error);
            captureDidFail("capture could not start: " + error.getClass().getSimpleName());
        }
    }

    /** The session survives; only this shot failed. The rider retries. */
    private void captureDidFail(String reason) {
        log(reason);
        runOnUiThread(() -> {
            // The flags are set even after finishing, but the views are only touched while the
            // screen is still open.
            captureFailed = true;
            capturing = false;
            if (finished.get())
                return;
            shutter.setEnabled(true);
            showStatus(getString(R.string.photo_failed), true);
        });
    }

    /** Scales and rotates the picture into the JPEG itself, so it needs no EXIF orientation. */
    private int[] save(ImageProxy image) throws IOException {
        // The rotation CameraX reports for this frame, which comes from the target rotation set at
        // the shot.
        int rotation = image.getImageInfo().getRotationDegrees();
        Bitmap bitmap = decode(image);
        if (bitmap == null)
            throw new IOException("camera picture could not be decoded");

        // For example, 1920x1440 becomes 1600x1200 at scale 1600/1920. With a 90-degree rotation
        // the result is 1200x1600, because scaling happens before rotating.
        int[] size = PhotoCaptureRules.targetSize(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale((float) size[0] / bitmap.getWidth(),
                (float) size[1] / bitmap.getHeight());
        matrix.postRotate(rotation);
        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // createBitmap can return the same bitmap when the matrix changes nothing, so the source
        // is recycled only when a new one was made.
        if (oriented != bitmap)
            bitmap.recycle();

        File file = captureFile(this);
        File folder = file.getParentFile();
        // Creates the bike-photo folder on first use.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            throw new IOException("no cache folder for the photo");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!oriented.compress(Bitmap.CompressFormat.JPEG,
                    PhotoCaptureRules.JPEG_QUALITY, stream))
                throw new IOException("JPEG encoding failed");
        }
        // The size is read before recycle, and save returns it so the caller can log it.
        int[] result = new int[] { oriented.getWidth(), oriented.getHeight() };
        oriented.recycle();
        return result;
    }

    private static Bitmap decode(ImageProxy image) {
        // JPEG buffers are decoded subsampled; other formats go through toBitmap.
        if (image.getFormat() != ImageFormat.JPEG)
            return image.toBitmap();
        // A JPEG image carries its compressed bytes in one plane.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // For 4000x3000: 4000/2 = 2000 is at least 1600, but 4000/4 = 1000 is not, so the sample
        // is 2 and the decode is about 2000x1500, which targetSize then brings to 1600x1200. A
        // 1920x1440 frame decodes at full size.
        options.inSampleSize = PhotoCaptureRules.sampleSize(image.getWidth(), image.getHeight());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void complete() {
        // The first of complete, cancel and fail wins, and later calls do nothing.
        if (!finished.compareAndSet(false, true))
            return;
        releaseCamera();
        setResult(RESULT_OK);
        finish();
    }

    /** Leaving before a failed capture counts as cancellation; after one, as failure. */
    private void leave() {
        if (captureFailed)
            fail(PhotoCaptureRules.CAPTURE_FAILED, "left after a failed capture");
        else
            cancel();
    }

    private void cancel() {
        if (!finished.compareAndSet(false, true))
            return;
        log("cancelled");
        releaseCamera();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void fail(String code, String message) {
        if (!finished.compareAndSet(false, true))
            return;
        log(code + ": " + message);
        releaseCamera();
        // The caller reads the reason from EXTRA_ERROR.
        setResult(RESULT_FAILED, new Intent().putExtra(EXTRA_ERROR, code));
        finish();
    }

    private void showStatus(String text, boolean warning) {
        status.setText(text);
        // The warning color marks a failed shot.
        status.setTextColor(getColor(warning ? R.color.qr_warning : R.color.qr_text_dim));
    }

    private void log(String message) {
        try {
            // Init runs before every write, so a log line never depends on an earlier call.
            DashLogWriter.init(getApplicationContext());
            DashLogWriter.log("[PHOTO] " + message);
        } catch (Exception ignored) {
            // The log must never stop a capture.
        }
    }

    // Pads the view by the system bars and cutout: the top edge for the top bar,
    // the bottom edge for the controls.
    private static void respectSystemBars(View root, boolean top) {
        // The original padding is captured once, so repeated inset passes add to it instead of
        // piling up.
        int left = root.getPaddingLeft();
        int topPadding = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left,
                    topPadding + (top ? bars.top : 0),
                    right + bars.right,
                    bottom + (top ? 0 : bars.bottom));
            // The insets are returned unconsumed, so the other padded view still receives them.
            return insets;
        });
    }
}
