// Stand-in for androidx.camera.core.CameraControl. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Controls of a bound camera: focus and metering, torch and zoom. */
public interface CameraControl {
    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);

    ListenableFuture<Void> cancelFocusAndMetering();

    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> setZoomRatio(float ratio);
}
