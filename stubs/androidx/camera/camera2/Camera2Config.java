// Stand-in for androidx.camera.camera2.Camera2Config. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.camera2;

import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager;
import androidx.camera.core.CameraXConfig;

/** The default CameraX configuration, backed by Camera2. */
public final class Camera2Config {
    private Camera2Config() {
    }

    public static CameraXConfig defaultConfig() {
        // Sets only the surface manager provider, while CameraX's own default config also sets the
        // camera factory and use case config factory providers.
        return new CameraXConfig.Builder()
                .setDeviceSurfaceManagerProvider(Camera2DeviceSurfaceManager::new)
                .build();
    }
}
