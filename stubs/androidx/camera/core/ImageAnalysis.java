// Stand-in for androidx.camera.core.ImageAnalysis. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.graphics.ImageFormat;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands camera frames to an Analyzer. Keeps only the latest: while an image is not yet closed,
 * newer frames replace each other and the last one is delivered once the image closes.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    @Nullable
    private Executor executor;
    @Nullable
    private Analyzer analyzer;
    // Delivered and not yet closed.
    @Nullable
    private ImageProxy inFlight;
    // The latest frame held back while inFlight is open.
    @Nullable
    private ImageProxy pending;

    private ImageAnalysis(Config config) {
        super(config);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    /** A frame from the bound camera (NV21, width x height). */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onFrame(int width, int height, byte[] nv21) {
        ImageProxy image = StandInImageProxy.yuv(width, height, nv21, getRotationDegrees(), this::onImageClosed);
        synchronized (this) {
            if (analyzer == null || !isActive()) {
                return;
            }
            if (inFlight != null) {
                pending = image;
                return;
            }
            inFlight = image;
        }
        deliver(image);
    }

    @Override
    void onStateChanged() {
        if (!isActive()) {
            synchronized (this) {
                pending = null;
            }
        }
    }

    private void onImageClosed(ImageProxy image) {
        ImageProxy next;
        synchronized (this) {
            if (image != inFlight) {
                return;
            }
            next = analyzer != null && isActive() ? pending : null;
            inFlight = next;
            pending = null;
        }
        if (next != null) {
            deliver(next);
        }
    }

    private void deliver(ImageProxy image) {
        Executor target;
        Analyzer receiver;
        synchronized (this) {
            target = executor;
            receiver = analyzer;
        }
        try {
            target.execute(() -> receiver.analyze(image));
        } catch (RejectedExecutionException e) {
            // Nobody will see the image, so free the slot for the next one.
            image.close();
        }
    }

    /** Receives images; it must close each one. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder extends OutputBuilder<Builder, ImageAnalysis> {
        public Builder() {
            super(ImageFormat.YUV_420_888);
        }

        /** Only STRATEGY_KEEP_ONLY_LATEST exists in the stand-in. */
        public Builder setBackpressureStrategy(int strategy) {
            // This also rejects CameraX's STRATEGY_BLOCK_PRODUCER, which CameraX itself accepts.
            if (strategy != STRATEGY_KEEP_ONLY_LATEST) {
                throw new IllegalArgumentException("Unsupported backpressure strategy " + strategy);
            }
            return this;
        }

        /** Accepted for the callers; the depth only matters to a blocking strategy. */
        public Builder setImageQueueDepth(int depth) {
            if (depth < 1) {
                throw new IllegalArgumentException("Image queue depth must be at least 1");
            }
            return this;
        }

        @Override
        public ImageAnalysis build() {
            return new ImageAnalysis(config.copy());
        }
    }
}
