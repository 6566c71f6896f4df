// Stand-in for androidx.camera.camera2.internal.ScanbotCamera2DeviceSurfaceManager, the custom
// surface manager the config provider picks for one device model. The real library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.camera2.internal;

import android.content.Context;

import java.util.Set;

/** Picks resolutions like Camera2DeviceSurfaceManager; kept as its own type for the callers. */
public class ScanbotCamera2DeviceSurfaceManager extends Camera2DeviceSurfaceManager {
    public ScanbotCamera2DeviceSurfaceManager(Context context, Object cameraManager,
            Set<String> availableCameraIds) {
        super(context, cameraManager, availableCameraIds);
    }
}
