// Stand-in for androidx.camera.camera2.interop.Camera2Interop. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ExtendableBuilder;

/** Adds Camera2 options to CameraX use case builders. */
public final class Camera2Interop {
    private Camera2Interop() {
    }

    /** Sets capture request options on a use case builder; the built use case keeps them. */
    public static final class Extender<T> {
        private final ExtendableBuilder<T> builder;

        public Extender(ExtendableBuilder<T> builder) {
            this.builder = builder;
        }

        public <V> Extender<T> setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            builder.putCaptureRequestOption(key, value);
            return this;
        }
    }
}
