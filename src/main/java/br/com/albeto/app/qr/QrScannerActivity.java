/*
 * Runs a QR scan screen that reads the back camera's analysis frames, or a picked photo, and
 * finishes with RESULT_OK and the raw text as soon as BikeQr.credentials accepts a decoded value.
 * Frames, scanner warm-up, photo reading and scanner shutdown all run on one single-thread
 * executor, which is the only thread that touches the ML Kit scanner. A main-thread tick every 150
 * ms advances a BrightnessSweep over exposure levels built from the camera's capabilities, and
 * each level is pushed to the camera either as Camera2 manual exposure or as exposure
 * compensation. The atomic finished flag is shared by all threads and stops every path once a
 * result or cancel happens. The readingPhoto flag pauses both frame decoding and the sweep while a
 * photo is being read.
 */
package br.com.albeto.app.qr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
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
import br.com.albeto.projection.cleanlink.BikeQr;

import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans the bike QR with the camera or from a picked photo and finishes as
 * soon as a code decodes to CleanLink credentials.
 */
public class QrScannerActivity extends AppCompatActivity {
    /**
     * Key of the result Intent extra that carries the accepted QR text on RESULT_OK.
     */
    public static final String EXTRA_QR = "qr";

    private static final String TAG = "AlbeToQr";
    /**
     * Period of the main-thread tick that steps the brightness sweep and refreshes the brightness
     * label.
     */
    private static final long TICK_MS = 150L;

    /**
     * Process-wide guard, read and written only inside the synchronized configureCameraX, so
     * CameraX configuration is attempted at most once per process.
     */
    private static boolean cameraXConfigured = false;

    /**
     * One thread serialises scanner warm-up, every analysis frame, photo reading and closing the
     * scanner, so these never overlap.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set once by complete, cancel or onDestroy; checked from the main and analysis threads so
     * late work returns early. complete uses compareAndSet on it so only one result is delivered.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Replaced in onCreate so timings are measured from activity creation rather than from object
     * construction.
     */
    private QrTimeline timeline = new QrTimeline(SystemClock.elapsedRealtime());
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks(tick) can find and drop the pending
     * post.
     */
    private final Runnable tick = this::tick;

    private PreviewView preview;
    private TextView status;
    private TextView brightness;
    private Button torchButton;

    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis frameAnalysis;
    private Camera camera;

    // Created on the analysis executor and used from it.
    private BarcodeScanner scanner;

    /**
     * Placeholder levels (no manual exposure, EV range −2 to 0 stops) so showBrightness has
     * something to show before a camera is bound; buildLevels replaces them on the first bind.
     */
    private List<BrightnessLevels.Level> levels =
            BrightnessLevels.create(false, 0, 0, -2.0, 0.0);
    /**
     * Created on the first bind only and kept across stop/start, so the current level survives a
     * camera rebind.
     */
    private BrightnessSweep sweep;
    /**
     * Sensitivity used for manual levels; buildLevels replaces the default with a value derived
     * from the sensor's sensitivity range.
     */
    private int manualIso = BrightnessLevels.MANUAL_ISO;
    /**
     * True while Camera2 manual capture options are set on the camera; applyBrightness clears them
     * when moving to an EV level, and brightnessHeld uses the flag to tell which kind of level is
     * in effect.
     */
    private boolean manualApplied = false;
    private boolean torchOn = false;
    private long frame = 0;
    /**
     * Written on the main thread and cleared on the executor, hence volatile; while true, frame
     * analysis returns early, the sweep does not step, and complete does not save the level.
     */
    private volatile boolean readingPhoto = false;
    /**
     * Reset at the start of each photo read and set when a decoded value is not a bike QR, so the
     * photo failure message can tell "not the bike QR" apart from "no QR".
     */
    private volatile boolean sawOtherQr = false;

    /**
     * Registered in a field initialiser so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickPhoto =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::readPhoto);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        timeline = new QrTimeline(now());
        super.onCreate(savedInstanceState);
        log(timeline.line("activity created", now()));
        // CameraX must be configured before the first getInstance call; the following getInstance
        // only starts provider initialisation early, and its future is taken again in startCamera.
        configureCameraX();
        ProcessCameraProvider.getInstance(this);
        // Warm-up runs before any analysis frame because frames use the same executor and queue
        // behind it.
        analysisExecutor.execute(this::prepareScanner);
        setContentView(R.layout.activity_qr_scanner);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preview = findViewById(R.id.qr_preview);
        preview.getPreviewStreamState().observe(this, state -> {
            if (state == androidx.camera.view.PreviewView.StreamState.STREAMING) {
                onPreviewStreaming();
            }
        });
        status = findViewById(R.id.qr_status);
        brightness = findViewById(R.id.qr_brightness);
        torchButton = findViewById(R.id.qr_torch);

        // Keep controls out from under the status bar / gesture nav.
        respectSystemBars(findViewById(R.id.qr_top), true);
        respectSystemBars(findViewById(R.id.qr_controls), false);

        // changeBrightness takes a "darker" step, so the darker button passes +1 and the brighter
        // button −1.
        findViewById(R.id.qr_darker).setOnClickListener(v -> changeBrightness(+1));
        findViewById(R.id.qr_brighter).setOnClickListener(v -> changeBrightness(-1));
        findViewById(R.id.qr_zoom_1x).setOnClickListener(v -> setZoom(QrScannerRules.ZOOM_1X));
        findViewById(R.id.qr_zoom_2x).setOnClickListener(v -> setZoom(QrScannerRules.ZOOM_2X));
        torchButton.setOnClickListener(v -> toggleTorch());
        findViewById(R.id.qr_pick_photo).setOnClickListener(v -> pickPhoto.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build()));
        findViewById(R.id.qr_cancel).setOnClickListener(v -> cancel());
        // Back press goes through cancel so the camera is released and the result is
        // RESULT_CANCELED.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                QrScannerActivity.this.cancel();
            }
        });

        // No sweep exists yet, so this shows the default index of the placeholder levels.
        showBrightness();
        setUpTouches();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No rebind once a result or cancel has happened.
        if (!finished.get()) startCamera();
    }

    @Override
    protected void onStop() {
        // The camera is unbound on every stop and bound again by the next onStart.
        releaseCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Setting finished first makes any in-flight provider listener, frame or photo task return
        // early.
        finished.set(true);
        releaseCamera();
        // closeScanner is queued behind any running frame or photo task on the executor; if the
        // executor refuses the task, the scanner is closed on this thread instead.
        try {
            analysisExecutor.execute(this::closeScanner);
        } catch (Exception ignored) {
            closeScanner();
        }
        // shutdown lets already queued tasks, including closeScanner, run but rejects new ones;
        // readPhoto checks isShutdown before queuing.
        analysisExecutor.shutdown();
        super.onDestroy();
    }

    private void closeScanner() {
        // The field is cleared before closing, so a second call finds null and does nothing, and
        // later readers of scanner see null and stop.
        BarcodeScanner current = scanner;
        scanner = null;
        if (current == null) return;
        try {
            current.close();
        } catch (Exception ignored) {
        }
    }

    private void prepareScanner() {
        if (finished.get()) return;
        // Warm the scanner up with a blank frame before the camera delivers real ones.
        BarcodeScanner ready = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build());
        // Assigned before the warm-up finishes, but frames cannot see it until then because they
        // run on the same thread.
        scanner = ready;
        try {
            // A 64×64 frame of zero luminance converted to NV21 gives ML Kit a valid image to load
            // its model on.
            byte[] blank = QrScannerRules.nv21FromLuminance(new byte[64 * 64], 64, 64, false);
            InputImage input = InputImage.fromByteArray(blank, 64, 64, 0, ImageFormat.NV21);
            // Blocks the executor for up to 10 seconds; a timeout or error only logs a warning and
            // the scanner stays in use.
            Tasks.await(ready.process(input), 10, TimeUnit.SECONDS);
            log(timeline.first("barcode scanner ready", now()));
        } catch (Exception error) {
            Log.w(TAG, "barcode scanner warm-up failed", error);
            log(timeline.first("barcode scanner warm-up failed", now()));
        }
    }

    /**
     * Synchronized so two instances cannot both pass the flag check; the back camera limiter keeps
     * CameraX from initialising other cameras.
     */
    private static synchronized void configureCameraX() {
        if (cameraXConfigured) return;
        cameraXConfigured = true;
        try {
            ProcessCameraProvider.configureInstance(
                    CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                            .setAvailableCamerasLimiter(CameraSelector.DEFAULT_BACK_CAMERA)
                            .setMinimumLoggingLevel(Log.WARN)
                            .build());
        } catch (IllegalStateException ignored) {
            // CameraX was already configured.
        }
    }

    private void log(String message) {
        QrLog.i(this, message);
    }

    private void releaseCamera() {
        // Stops the tick loop while no camera is bound.
        clock.removeCallbacks(tick);
        if (frameAnalysis != null) frameAnalysis.clearAnalyzer();
        // The torch is switched off only if this activity turned it on.
        if (camera != null && torchOn) {
            try {
                camera.getCameraControl().enableTorch(false);
            } catch (Exception ignored) {
            }
        }
        if (cameraProvider != null) {
            try {
                cameraProvider.unbindAll();
            } catch (Exception ignored) {
            }
        }
        // With camera null, zoom, torch, brightness and touch handlers become no-ops until the
        // next bind.
        camera = null;
        // The next camera starts at automatic metering, so no manual frame is set.
        manualApplied = false;
        // Matches the off state set in toggleTorch (not selected, alpha 0.85).
        torchOn = false;
        if (torchButton != null) {
            torchButton.setSelected(false);
            torchButton.setAlpha(0.85f);
        }
    }

    private void startCamera() {
        log(timeline.line("camera start requested", now()));
        ListenableFuture<ProcessCameraProvider> providerFuture =
                ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread; if the provider fails, a status warning is shown
        // and no camera is bound.
        providerFuture.addListener(() -> {
            ProcessCameraProvider provider;
            try {
                provider = providerFuture.get();
            } catch (Exception error) {
                Log.w(TAG, "camera unavailable", error);
                showStatus(getString(R.string.qr_camera_unavailable), true);
                return;
            }
            log(timeline.first("camera provider ready", now()));
            cameraProvider = provider;
            // The activity may have stopped or finished while the provider was loading, so nothing
            // is bound then.
            if (finished.get() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                provider.unbindAll();
                return;
            }
            bindCamera(provider);
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ProcessCameraProvider provider) {
        Preview stream = new Preview.Builder().build();
        stream.setSurfaceProvider(preview.getSurfaceProvider());

        // Prefer 720p analysis frames.
        ResolutionSelector sizePlan = new ResolutionSelector.Builder()
                .setResolutionStrategy(new ResolutionStrategy(
                        new Size(1280, 720),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .build();

        frameAnalysis = new ImageAnalysis.Builder()
                .setResolutionSelector(sizePlan)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        frameAnalysis.setAnalyzer(analysisExecutor, this::analyze);

        // Clears any earlier binding so a rebind does not add a second copy of each use case.
        provider.unbindAll();
        Camera bound = provider.bindToLifecycle(
                this, CameraSelector.DEFAULT_BACK_CAMERA, stream, frameAnalysis);
        camera = bound;
        log(timeline.line("use cases bound", now()));

        // Levels and the sweep are built only on the first bind; later rebinds keep the current
        // level.
        if (sweep == null) {
            buildLevels(bound);
            log(timeline.first("brightness levels ready (" + levels.size() + ")", now()));
            // Start the sweep at the remembered brightness, if any.
            Double saved = QrBrightnessMemory.load(this);
            // startIndex picks the level matching the saved stops when there are any.
            int start = BrightnessLevels.startIndex(levels, saved);
            sweep = new BrightnessSweep(levels.size(), start, now());
            if (saved != null) {
                log(timeline.line("starting at the last brightness that read ("
                        + levels.get(start) + ")", now()));
            }
        }
        // Re-apply the level once the camera actually opens; observers of a
        // replaced camera must not touch the current one.
        bound.getCameraInfo().getCameraState().removeObservers(this);
        // The lambda captures bound; the identity check ignores state changes from a camera that
        // has since been replaced.
        bound.getCameraInfo().getCameraState().observe(this, state -> {
            if (bound != camera) return;
            if (state.getType() == CameraState.Type.OPEN) {
                log(timeline.line("camera open", now()));
                applyBrightness();
            }
        });
        showBrightness();
        // Removing first keeps a single tick loop even if bindCamera runs again.
        clock.removeCallbacks(tick);
        clock.postDelayed(tick, TICK_MS);

        // The button is only disabled here; toggleTorch also refuses when there is no flash unit.
        if (!bound.getCameraInfo().hasFlashUnit()) torchButton.setEnabled(false);
    }

    /**
     * Exposure-compensation bounds are converted from index units to stops by multiplying by the
     * step; with a step of 1/3 and an index range of −6..6 the range is −2.0..2.0 stops. Manual
     * levels are offered only if the capability check passes and both the exposure-time and
     * sensitivity ranges are reported; any failure reading Camera2 data falls back to EV-only
     * levels.
     */
    private void buildLevels(Camera bound) {
        ExposureState exposure = bound.getCameraInfo().getExposureState();
        boolean hasEv = exposure.isExposureCompensationSupported();
        double evStep = hasEv ? exposure.getExposureCompensationStep().doubleValue() : 0.0;
        double evMinStops = hasEv
                ? exposure.getExposureCompensationRange().getLower() * evStep : 0.0;
        double evMaxStops = hasEv
                ? exposure.getExposureCompensationRange().getUpper() * evStep : 0.0;

        boolean manual = false;
        long minExposureNs = 0;
        long maxExposureNs = 0;
        try {
            Camera2CameraInfo info = Camera2CameraInfo.from(bound.getCameraInfo());
            int[] capabilities = info.getCameraCharacteristic(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            Range<Long> exposureRange = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Range<Integer> sensitivityRange = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            manual = BrightnessLevels.hasManual(capabilities)
                    && exposureRange != null && sensitivityRange != null;
            if (manual) {
                minExposureNs = exposureRange.getLower();
                maxExposureNs = exposureRange.getUpper();
                manualIso = BrightnessLevels.manualIso(
                        sensitivityRange.getLower(), sensitivityRange.getUpper());
            }
        } catch (Exception error) {
            Log.w(TAG, "no camera data for manual exposure", error);
            manual = false;
        }
        levels = BrightnessLevels.create(
                manual, minExposureNs, maxExposureNs, evMinStops, evMaxStops);
        Log.i(TAG, "brightness levels (manual=" + manual + ", iso=" + manualIso + "): " + levels);
    }

    /**
     * Called when the preview starts streaming: applies the current level if the
     * camera does not hold it yet and restarts the sweep's wait.
     */
    private void onPreviewStreaming() {
        // A preview can start streaming after a result or before a bind.
        if (finished.get() || camera == null) return;
        log(timeline.line("preview streaming", now()));
        // Re-applies only when the camera does not already hold the wanted level, avoiding a
        // redundant capture request.
        if (!brightnessHeld()) applyBrightness();
        // Restarts the wait for the current level now that frames are flowing.
        if (sweep != null) sweep.restartWait(now());
        showBrightness();
    }

    /**
     * Whether the level the sweep is on is already applied to the camera.
     */
    private boolean brightnessHeld() {
        if (camera == null || sweep == null) return false;
        BrightnessLevels.Level wanted = levels.get(sweep.level());
        // A manual level counts as held exactly when manual options are set.
        if (wanted.isManual()) return manualApplied;
        ExposureState exposure = camera.getCameraInfo().getExposureState();
        // Without exposure compensation there is nothing to apply for an EV level, so it counts as
        // held.
        if (!exposure.isExposureCompensationSupported()) return true;
        // An EV level is held only when no manual options remain and the live index equals the
        // computed one.
        return !manualApplied && exposure.getExposureCompensationIndex() == evIndex(wanted, exposure);
    }

    /**
     * The exposure-compensation index for a level, given live exposure state.
     * Used both to apply a level (applyBrightness()) and to verify that it was
     * applied (brightnessHeld()).
     */
    private static int evIndex(BrightnessLevels.Level level, ExposureState exposure) {
        double evStep = exposure.getExposureCompensationStep().doubleValue();
        return QrScannerRules.exposureIndex(level.ev, evStep,
                exposure.getExposureCompensationRange().getLower(),
                exposure.getExposureCompensationRange().getUpper());
    }

    /**
     * Reposts itself every TICK_MS until finished or until releaseCamera removes it; step returns
     * true when the sweep moved to a new level, which is then applied.
     */
    private void tick() {
        if (finished.get() || sweep == null) return;
        if (!readingPhoto && sweep.step(now())) {
            applyBrightness();
            log(timeline.line("sweep: brightness " + levels.get(sweep.level()), now()));
        }
        showBrightness();
        clock.postDelayed(tick, TICK_MS);
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private void analyze(ImageProxy imageProxy) {
        // Always close the frame, even on an early return; an unclosed frame
        // stalls the ImageAnalysis stream.
        try {
            analyzeFrame(imageProxy);
        } finally {
            imageProxy.close();
        }
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        BarcodeScanner scanner = this.scanner;
        // Late frames, frames during a photo read, frames before warm-up assignment or after
        // close, and frames without an Image are skipped.
        if (finished.get() || readingPhoto || scanner == null || imageProxy.getImage() == null) {
            return;
        }
        log(timeline.first("first analysis frame "
                + imageProxy.getWidth() + "x" + imageProxy.getHeight(), now()));
        List<Barcode> codes;
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        InputImage input;
        try {
            // The frame counter picks the attempt and only advances for frames that pass the guard
            // above.
            QrScannerRules.Attempt attempt = QrScannerRules.attemptForFrame(frame++);
            if (attempt == QrScannerRules.Attempt.NORMAL) {
                input = InputImage.fromMediaImage(imageProxy.getImage(), rotation);
            } else {
                // Other attempts copy the Y plane, which may include row padding, so the row
                // stride is passed to build a grayscale NV21 frame, luminance-inverted for
                // INVERTED.
                ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
                ByteBuffer luminance = plane.getBuffer();
                byte[] full = new byte[luminance.remaining()];
                luminance.get(full);
                boolean invert = attempt == QrScannerRules.Attempt.INVERTED;
                byte[] changed = QrScannerRules.nv21Gray(full, imageProxy.getWidth(),
                        imageProxy.getHeight(), plane.getRowStride(), invert);
                input = InputImage.fromByteArray(changed, imageProxy.getWidth(),
                        imageProxy.getHeight(), rotation, ImageFormat.NV21);
            }
        } catch (Exception ignored) {
            return;
        }
        try {
            // Waits up to 5 seconds, so only one frame is ever being decoded at a time.
            codes = Tasks.await(scanner.process(input), 5, TimeUnit.SECONDS);
        } catch (Exception error) {
            Log.w(TAG, "frame decode failed", error);
            return;
        }
        log(timeline.first("first decode done ("
                + (codes == null ? 0 : codes.size()) + " codes)", now()));
        handle(codes);
    }

    /**
     * Returns true only when a value was accepted and complete called. Null or empty raw values
     * are skipped; the first accepted value wins, so for [other QR, bike QR] it completes with the
     * bike QR and shows no warning. If no value is accepted but a non-empty one was seen, it flags
     * sawOtherQr and shows the not-a-bike-QR warning.
     */
    private boolean handle(List<Barcode> codes) {
        if (finished.get() || codes == null || codes.isEmpty()) return false;
        boolean foreign = false;
        for (Barcode code : codes) {
            String value = code.getRawValue();
            if (value == null || value.isEmpty()) continue;
            if (BikeQr.credentials(value) != null) {
                complete(value);
                return true;
            }
            foreign = true;
        }
        if (foreign) {
            sawOtherQr = true;
            showStatus(getString(R.string.qr_not_bike_qr), true);
        }
        return false;
    }

    // ZXing results (see ZxingReader) are checked here.
    private boolean handle(String value) {
        if (finished.get()) return false;
        if (BikeQr.credentials(value) != null) {
            complete(value);
            return true;
        }
        sawOtherQr = true;
        return false;
    }

    /**
     * May run on the analysis executor; compareAndSet lets only the first caller through, so a
     * frame and a photo finding a code together still give a single result. The UI work is posted
     * to the main thread.
     */
    private void complete(String qr) {
        if (!finished.compareAndSet(false, true)) return;
        String label = sweep != null ? levels.get(sweep.level()).toString() : "?";
        log(timeline.line("bike QR found (brightness " + label + ")", now()));
        // Remember the level that read this QR. A photo has no live level.
        if (sweep != null && !readingPhoto) {
            QrBrightnessMemory.save(this, levels.get(sweep.level()).stops());
        }
        runOnUiThread(() -> {
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_QR, qr));
            finish();
        });
    }

    /**
     * Runs on the main thread, so camera release and finish happen directly.
     */
    private void cancel() {
        finished.set(true);
        releaseCamera();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * uri is null when the picker is dismissed. Setting readingPhoto here, before queuing, pauses
     * frames and the sweep at once; the task itself runs after any frame already on the executor.
     */
    private void readPhoto(Uri uri) {
        if (uri == null || finished.get() || analysisExecutor.isShutdown()) return;
        readingPhoto = true;
        sawOtherQr = false;
        showStatus(getString(R.string.qr_reading_photo), false);
        analysisExecutor.execute(() -> {
            // Any failure here becomes a status line.
            try {
                // decode or readBitmap throwing goes to the catch below and becomes the
                // photo-failed status.
                if (!readBitmap(decode(uri))) {
                    String message = getString(sawOtherQr
                            ? R.string.qr_not_bike_qr : R.string.qr_photo_no_qr);
                    // Skipped once finished, so no warning appears over a delivered result.
                    showStatusIfActive(message);
                }
            } catch (Exception error) {
                Log.w(TAG, "unreadable photo", error);
                showStatus(getString(R.string.qr_photo_failed), true);
            } finally {
                // Cleared even on failure so camera scanning and the sweep resume.
                readingPhoto = false;
            }
        });
    }

    /**
     * The software allocator keeps the bitmap readable by getPixels, and the sample size from
     * photoDownscale shrinks large photos while decoding.
     */
    private Bitmap decode(Uri uri) throws IOException {
        ImageDecoder.Source source =
                ImageDecoder.createSource(getContentResolver(), uri);
        return ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            android.util.Size size = info.getSize();
            decoder.setTargetSampleSize(QrScannerRules.photoDownscale(
                    size.getWidth(), size.getHeight()));
        });
    }

    /**
     * Converts the bitmap to luminance once, recycles it, then tries each planned attempt with ML
     * Kit and then ZXing on the same pixels, stopping at the first value handle accepts. Returns
     * false if every attempt fails, the activity finishes, or the scanner is closed; a timeout or
     * error from Tasks.await propagates to readPhoto.
     */
    private boolean readBitmap(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One luminance conversion; every attempt below works off this.
        PhotoAttempts.Luminance base = new PhotoAttempts.Luminance(
                luminance(bitmap), width, height);
        bitmap.recycle();

        for (PhotoAttempts.Attempt attempt : PhotoAttempts.plan(width, height)) {
            if (finished.get()) return false;

            PhotoAttempts.Luminance source = PhotoAttempts.prepare(base, attempt);
            byte[] nv21 = PhotoAttempts.nv21(source, attempt.process);
            InputImage image = InputImage.fromByteArray(
                    nv21, source.width, source.height, 0, ImageFormat.NV21);
            // The scanner field is null after closeScanner, so the read stops.
            BarcodeScanner current = scanner;
            if (current == null) return false;

            List<Barcode> codes = Tasks.await(
                    current.process(image), 10, TimeUnit.SECONDS);
            if (handle(codes)) {
                Log.i(TAG, "photo read by ML Kit ("
                        + width + "x" + height + "): " + attempt);
                return true;
            }

            // The same pixels through ZXing, per attempt.
            String text = ZxingReader.read(
                    PhotoAttempts.applyProcess(source, attempt.process),
                    source.width, source.height);
            if (text != null && handle(text)) {
                Log.i(TAG, "photo read by ZXing ("
                        + width + "x" + height + "): " + attempt);
                return true;
            }

        }

        // Diagnostics: record that a photo had no bike QR and its shape, never an
        // image or any decoded value.
        Log.i(TAG, "photo without the bike QR (" + width + "x" + height + ")");
        return false;
    }

    /**
     * Chunk height is about 1M pixels divided by width; for a 4000×1000 photo that is 262 rows,
     * chunks start at y = 0, 262, 524 and 786, and the last one has 214 rows. A width over 1M
     * still gets one row per chunk.
     */
    private static byte[] luminance(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] output = new byte[width * height];

        // Convert at most about 1M ARGB pixels at a time.
        int chunkRows = Math.max(1, 1024 * 1024 / Math.max(1, width));
        // Sized for one chunk, or the whole image when it is shorter than a chunk.
        int[] argb = new int[Math.min(chunkRows, height) * width];
        for (int y = 0; y < height; y += chunkRows) {
            int rows = Math.min(chunkRows, height - y);
            bitmap.getPixels(argb, 0, width, 0, y, width, rows);
            // A shorter last chunk uses only the rows it filled.
            boolean fullChunk = rows == chunkRows;
            // Trimmed so luminanceFromArgb does not convert stale pixels left from the previous
            // chunk.
            int[] usable = fullChunk ? argb : Arrays.copyOf(argb, width * rows);
            byte[] grays = QrScannerRules.luminanceFromArgb(usable);
            System.arraycopy(grays, 0, output, y * width, width * rows);
        }
        return output;
    }

    /**
     * changeByHand returns true only when the level actually changed, so no capture request is
     * sent otherwise.
     */
    private void changeBrightness(int darker) {
        if (sweep == null) return;
        if (sweep.changeByHand(darker, now())) applyBrightness();
        showBrightness();
    }

    /**
     * A manual level turns auto-exposure off and sets exposure time, sensitivity and a matching
     * frame duration through Camera2 interop. An EV level first clears any manual options so
     * auto-exposure runs again, then sets the compensation index. The EV request is asynchronous;
     * its outcome is only logged on the main thread.
     */
    private void applyBrightness() {
        if (camera == null || sweep == null) return;
        BrightnessLevels.Level wanted = levels.get(sweep.level());
        Camera2CameraControl control = Camera2CameraControl.from(camera.getCameraControl());
        if (wanted.isManual()) {
            CaptureRequestOptions options = new CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_OFF)
                    .setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME,
                            wanted.exposureNs)
                    .setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, manualIso)
                    .setCaptureRequestOption(CaptureRequest.SENSOR_FRAME_DURATION,
                            BrightnessLevels.frameDuration(wanted.exposureNs))
                    .build();
            control.setCaptureRequestOptions(options);
            manualApplied = true;
            return;
        }
        if (manualApplied) {
            control.clearCaptureRequestOptions();
            manualApplied = false;
        }
        ExposureState exposure = camera.getCameraInfo().getExposureState();
        if (!exposure.isExposureCompensationSupported()) return;
        int index = evIndex(wanted, exposure);
        String label = wanted.toString();
        ListenableFuture<Integer> request =
                camera.getCameraControl().setExposureCompensationIndex(index);
        // Only the first accepted level is logged to the timeline.
        request.addListener(() -> {
            try {
                request.get();
                log(timeline.first("first brightness accepted (" + label + ")", now()));
            } catch (Exception error) {
                // Detection still runs at the default exposure.
                Log.i(TAG, "exposure compensation " + label + " not applied: "
                        + error.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void showBrightness() {
        int total = levels.size();
        // Before the first bind there is no sweep, so the default index of the current levels is
        // shown.
        int current = sweep != null ? sweep.level() : BrightnessLevels.defaultIndex(levels);
        boolean searching = sweep != null && sweep.searching(now());
        String bar = BrightnessLevels.bar(current, total);
        String text = getString(searching
                ? R.string.qr_brightness_searching : R.string.qr_brightness, bar);
        // Runs every tick, so the view is updated only when the text changes.
        if (!text.contentEquals(brightness.getText())) brightness.setText(text);
    }

    private void setZoom(float wantedRatio) {
        if (camera == null) return;
        ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
        // Without a zoom state yet, the range falls back to 1 to 1.
        float min = zoom != null ? zoom.getMinZoomRatio() : 1f;
        float max = zoom != null ? zoom.getMaxZoomRatio() : 1f;
        camera.getCameraControl().setZoomRatio(QrScannerRules.clampZoom(wantedRatio, min, max));
    }

    private void toggleTorch() {
        if (camera == null) return;
        if (!camera.getCameraInfo().hasFlashUnit()) {
            showStatus(getString(R.string.qr_no_torch), true);
            return;
        }
        // The torch state is flipped locally before the request completes.
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        torchButton.setSelected(torchOn);
        torchButton.setAlpha(torchOn ? 1f : 0.85f);
    }

    // Pinch-to-zoom + tap-to-focus on the preview.
    private void setUpTouches() {
        ScaleGestureDetector pinch = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (camera == null) return false;
                        ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
                        if (zoom == null) return false;
                        // Pinch scale multiplies the current ratio; a ratio of 2.0 with a scale
                        // factor of 1.1 requests 2.2, then clamped to the camera's range.
                        float ratio = zoom.getZoomRatio() * detector.getScaleFactor();
                        camera.getCameraControl().setZoomRatio(
                                QrScannerRules.clampZoom(
                                        ratio, zoom.getMinZoomRatio(), zoom.getMaxZoomRatio()));
                        return true;
                    }
                });
        // Every event is consumed; a lift that is not part of a pinch focuses and meters at the
        // touch point for 5 seconds, and performClick keeps accessibility click handling.
        preview.setOnTouchListener((view, event) -> {
            pinch.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP
                    && !pinch.isInProgress() && camera != null) {
                MeteringPoint point = preview.getMeteringPointFactory()
                        .createPoint(event.getX(), event.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point,
                        FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(5, TimeUnit.SECONDS)
                        .build();
                camera.getCameraControl().startFocusAndMetering(action);
                view.performClick();
            }
            return true;
        });
    }

    private void showStatusIfActive(String message) {
        if (!finished.get()) showStatus(message, true);
    }

    /**
     * Posted to the UI thread so the analysis executor can call it too.
     */
    private void showStatus(String message, boolean warning) {
        runOnUiThread(() -> {
            status.setText(message);
            status.setTextColor(getColor(warning ? R.color.qr_warning : R.color.qr_text_dim));
        });
    }

    /**
     * The original padding is captured once, so repeated inset dispatches add the bar insets to it
     * instead of stacking. Left and right insets always apply; top views get the top inset and
     * other views the bottom inset.
     */
    private static void respectSystemBars(View view, boolean top) {
        final int padStart = view.getPaddingLeft();
        final int padTop = view.getPaddingTop();
        final int padEnd = view.getPaddingRight();
        final int padBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(padStart + bars.left, padTop + (top ? bars.top : 0),
                    padEnd + bars.right, padBottom + (top ? 0 : bars.bottom));
            return insets;
        });
    }
}
