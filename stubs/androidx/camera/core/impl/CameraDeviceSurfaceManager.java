// Stand-in for androidx.camera.core.impl.CameraDeviceSurfaceManager. The real CameraX library
// is not reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core.impl;

import android.content.Context;
import android.util.Size;

import java.util.Set;

/** Picks the stream resolution of each use case from what a camera supports. */
public interface CameraDeviceSurfaceManager {

    /** The resolution the camera will stream for a use case with this output config. */
    Size getSuggestedResolution(String cameraId, ImageOutputConfig config);

    /** Makes the surface manager when the camera provider starts. */
    interface Provider {
        CameraDeviceSurfaceManager newInstance(Context context, Object cameraManager,
                Set<String> availableCameraIds);
    }
}
