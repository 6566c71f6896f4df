// Stand-in for androidx.camera.core.FocusMeteringResult. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import androidx.annotation.RestrictTo;

/** The outcome of CameraControl.startFocusAndMetering. */
public final class FocusMeteringResult {
    private final boolean focusSuccessful;

    private FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static FocusMeteringResult create(boolean focusSuccessful) {
        return new FocusMeteringResult(focusSuccessful);
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
