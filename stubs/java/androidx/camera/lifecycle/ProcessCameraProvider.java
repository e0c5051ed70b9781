// Stand-in for CameraX's ProcessCameraProvider (androidx.camera is AARs, not on a Maven class path; the camera is
// androidx.camera.core.StandInCamera, whose picture comes from an image file).
// Binds use cases to a lifecycle owner: the camera opens while the owner is started.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Looper;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.HashMap;
import java.util.Map;

public final class ProcessCameraProvider {
    private static CameraXConfig config;
    private static ProcessCameraProvider instance;

    private final Map<LifecycleOwner, Binding> bindings = new HashMap<>();

    private ProcessCameraProvider() {}

    /** Once per process, before the first getInstance as CameraX wants it. */
    public static synchronized void configureInstance(CameraXConfig cameraXConfig) {
        if (config != null) throw new IllegalStateException("CameraX has already been configured.");
        config = cameraXConfig;
    }

    /**
     * Fails, as CameraX's initialization does, when the configured camera limiter names a camera the
     * device lacks.
     */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The Context is never read, whereas CameraX initializes itself from it.
        CameraSelector limiter = config == null ? null : config.getAvailableCamerasLimiter();
        if (limiter != null && !(limiter.getLensFacing() == CameraSelector.LENS_FACING_BACK && StandInCamera.present())) {
            return Futures.immediateFailedFuture(new IllegalStateException("Expected camera missing from device."));
        }
        if (instance == null) instance = new ProcessCameraProvider();
        return Futures.immediateFuture(instance);
    }

    public boolean hasCamera(CameraSelector selector) throws CameraInfoUnavailableException {
        CameraXConfig configured;
        synchronized (ProcessCameraProvider.class) {
            configured = config;
        }
        CameraSelector limiter = configured == null ? null : configured.getAvailableCamerasLimiter();
        if (limiter != null && limiter.getLensFacing() != selector.getLensFacing()) return false;
        // A camera is found only for a back-facing selector, and only while an image file is
        // present, whereas CameraX resolves the selector against the device's real cameras.
        return selector.getLensFacing() == CameraSelector.LENS_FACING_BACK && StandInCamera.present();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not in application's main thread");
        boolean found;
        try {
            found = hasCamera(selector);
        } catch (CameraInfoUnavailableException e) {
            found = false;
        }
        if (!found) throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        Binding binding = bindings.get(owner);
        if (binding == null) {
            binding = new Binding(owner);
            bindings.put(owner, binding);
            owner.getLifecycle().addObserver(binding);
        }
        for (UseCase useCase : useCases) binding.camera.attach(useCase);
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) binding.camera.open();
        return binding.camera;
    }

    public void unbindAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not in application's main thread");
        for (Binding binding : bindings.values().toArray(new Binding[0])) binding.release();
        bindings.clear();
    }

    /** One owner's camera, open while the owner is started. */
    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final StandInCamera camera = new StandInCamera();

        Binding(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) camera.open();
            else if (event == Lifecycle.Event.ON_STOP) camera.close();
            else if (event == Lifecycle.Event.ON_DESTROY) {
                release();
                bindings.remove(owner);
            }
        }

        void release() {
            camera.detachAll();
            camera.close();
            owner.getLifecycle().removeObserver(this);
        }
    }
}
