// Stand-in for CameraX's ImageAnalysis (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int backpressureStrategy;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    /** One frame at a time: the next one waits until the analyzer closed this one. */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    /**
     * The camera offers a frame. While the analyzer still holds the last one it is dropped: the
     * stand-in's frames only change with zoom and exposure, so dropping and blocking come to the same.
     */
    void offer(Supplier<StandInCamera.Frame> frames) {
        Analyzer target = analyzer;
        Executor on = executor;
        if (target == null || on == null || !busy.compareAndSet(false, true)) return;
        StandInCamera.Frame frame = frames.get();
        frame.onClose = () -> busy.set(false);
        try {
            on.execute(() -> target.analyze(frame));
        } catch (RejectedExecutionException stopped) {
            busy.set(false);
        }
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        /** The stand-in sensor has one size, the picture's own; every selector lands on it. */
        public Builder setResolutionSelector(ResolutionSelector selector) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
