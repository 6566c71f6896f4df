// Stand-in for androidx.camera.extensions.ExtensionsManager. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.extensions;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.CameraDeviceStandIn;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Tells which extension modes a camera offers; the modes come from
 * CameraDeviceStandIn.setAvailableExtensions.
 */
public final class ExtensionsManager {
    private final ProcessCameraProvider cameraProvider;

    private ExtensionsManager(ProcessCameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;
    }

    public static ListenableFuture<ExtensionsManager> getInstanceAsync(Context context,
            ProcessCameraProvider cameraProvider) {
        // The future is already complete and the context is ignored, while CameraX's future can
        // complete later, once extension support has been set up.
        return Futures.immediateFuture(new ExtensionsManager(cameraProvider));
    }

    public boolean isExtensionAvailable(CameraSelector cameraSelector, int mode) {
        String cameraId = cameraProvider.findCameraId(cameraSelector);
        if (cameraId == null) {
            return false;
        }
        return mode == ExtensionMode.NONE || CameraDeviceStandIn.forCamera(cameraId).isExtensionAvailable(mode);
    }

    /** A selector that binds the camera with the extension mode on. */
    public CameraSelector getExtensionEnabledCameraSelector(CameraSelector cameraSelector, int mode) {
        if (!isExtensionAvailable(cameraSelector, mode)) {
            throw new IllegalArgumentException("Extension mode " + mode + " is not available");
        }
        return cameraSelector.withExtensionMode(mode);
    }
}
