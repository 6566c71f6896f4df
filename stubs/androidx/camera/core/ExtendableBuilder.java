// Stand-in for androidx.camera.core.ExtendableBuilder. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera
// (Camera2Interop.Extender wraps a use case builder through it).
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RestrictTo;

/** A use case builder that Camera2Interop can add capture request options to. */
public interface ExtendableBuilder<T> {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void putCaptureRequestOption(CaptureRequest.Key<?> key, Object value);

    T build();
}
