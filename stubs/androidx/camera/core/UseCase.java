// Stand-in for androidx.camera.core.UseCase. The real CameraX library is not reachable here;
// this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.lifecycle.CameraDeviceStandIn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of Preview, ImageCapture and ImageAnalysis. ProcessCameraProvider attaches it to a camera
 * (onBind / onUnbind) and switches it on and off with the lifecycle (setActive).
 */
public abstract class UseCase {
    private final Config config;
    private volatile int targetRotation;
    @Nullable
    private volatile CameraDeviceStandIn device;
    @Nullable
    private volatile Size resolution;
    private volatile boolean active;

    UseCase(Config config) {
        this.config = config;
        this.targetRotation = config.targetRotation;
    }

    /** A Surface.ROTATION_* value. */
    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public ImageOutputConfig getCurrentConfig() {
        return config;
    }

    /** Options that Camera2Interop added to the builder. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public Map<CaptureRequest.Key<?>, Object> getCaptureRequestOptions() {
        return Collections.unmodifiableMap(config.captureRequestOptions);
    }

    /** Attaches the use case to a camera with the resolution picked for it. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onBind(CameraDeviceStandIn device, Size resolution) {
        this.device = device;
        this.resolution = resolution;
        onStateChanged();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onUnbind() {
        active = false;
        device = null;
        resolution = null;
        onStateChanged();
    }

    /** Active while bound and the lifecycle is at least STARTED. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        if (changed) {
            onStateChanged();
        }
    }

    /** Called after binding, unbinding or an activity change. */
    void onStateChanged() {
    }

    boolean isActive() {
        return active && device != null;
    }

    @Nullable
    CameraDeviceStandIn getDevice() {
        return device;
    }

    /** The resolution picked for this use case while it is bound, else null. */
    @Nullable
    public Size getResolution() {
        return resolution;
    }

    /** Rotation of the camera's images for the current target rotation; 0 when unbound. */
    int getRotationDegrees() {
        CameraDeviceStandIn bound = device;
        if (bound == null) {
            return 0;
        }
        return bound.getCameraInfo().getRelativeRotationDegrees(targetRotation);
    }

    /** Output settings collected by a use case builder. */
    /** The output settings and setters that the use case builders share; B is the builder. */
    public abstract static class OutputBuilder<B extends OutputBuilder<B, U>, U extends UseCase>
            implements ImageOutputConfig.Builder<B>, ExtendableBuilder<U> {
        final Config config;

        OutputBuilder(int inputFormat) {
            config = new Config(inputFormat);
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setTargetRotation(int rotation) {
            config.targetRotation = rotation;
            return self();
        }

        @Override
        public B setTargetResolution(Size resolution) {
            config.targetResolution = resolution;
            return self();
        }

        @Override
        public B setTargetAspectRatio(int aspectRatio) {
            // This stub lets both a target resolution and a target aspect ratio be set, whereas
            // CameraX's build rejects that pair with an IllegalArgumentException.
            config.targetAspectRatio = aspectRatio;
            return self();
        }

        @Override
        public B setDefaultResolution(Size resolution) {
            config.defaultResolution = resolution;
            return self();
        }

        @Override
        public B setMaxResolution(Size resolution) {
            config.maxResolution = resolution;
            return self();
        }

        @Override
        public void putCaptureRequestOption(CaptureRequest.Key<?> key, Object value) {
            config.captureRequestOptions.put(key, value);
        }
    }

    static final class Config implements ImageOutputConfig {
        final int inputFormat;
        /**
         * An unset rotation stays ROTATION_0 here, whereas CameraX defaults it to the default
         * display's rotation when the use case is created.
         */
        int targetRotation = Surface.ROTATION_0;
        @Nullable
        Size targetResolution;
        int targetAspectRatio = ASPECT_RATIO_UNSET;
        @Nullable
        Size defaultResolution;
        @Nullable
        Size maxResolution;
        final Map<CaptureRequest.Key<?>, Object> captureRequestOptions = new LinkedHashMap<>();

        Config(int inputFormat) {
            this.inputFormat = inputFormat;
        }

        /** A copy, so that a builder used again does not change use cases built before. */
        Config copy() {
            Config copy = new Config(inputFormat);
            copy.targetRotation = targetRotation;
            copy.targetResolution = targetResolution;
            copy.targetAspectRatio = targetAspectRatio;
            copy.defaultResolution = defaultResolution;
            copy.maxResolution = maxResolution;
            copy.captureRequestOptions.putAll(captureRequestOptions);
            return copy;
        }

        @Nullable
        @Override
        public Size getTargetResolution() {
            return targetResolution;
        }

        @Override
        public int getTargetAspectRatio() {
            return targetAspectRatio;
        }

        @Nullable
        @Override
        public Size getDefaultResolution() {
            return defaultResolution;
        }

        @Nullable
        @Override
        public Size getMaxResolution() {
            return maxResolution;
        }

        @Override
        public int getInputFormat() {
            return inputFormat;
        }
    }
}
