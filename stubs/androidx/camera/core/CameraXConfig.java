// Stand-in for androidx.camera.core.CameraXConfig. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;

/** The configuration ProcessCameraProvider starts with. */
public final class CameraXConfig {
    /**
     * This stub holds only the surface manager provider, so fromConfig copies just that, unlike
     * CameraX, whose config also carries camera factory, use case config factory and executor
     * options.
     */
    @Nullable
    private final CameraDeviceSurfaceManager.Provider deviceSurfaceManagerProvider;

    private CameraXConfig(@Nullable CameraDeviceSurfaceManager.Provider deviceSurfaceManagerProvider) {
        this.deviceSurfaceManagerProvider = deviceSurfaceManagerProvider;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public CameraDeviceSurfaceManager.Provider getDeviceSurfaceManagerProvider() {
        return deviceSurfaceManagerProvider;
    }

    /** Implemented by an Application that configures CameraX itself. */
    public interface Provider {
        CameraXConfig getCameraXConfig();
    }

    public static final class Builder {
        @Nullable
        private CameraDeviceSurfaceManager.Provider deviceSurfaceManagerProvider;

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        public Builder() {
        }

        public static Builder fromConfig(CameraXConfig config) {
            Builder builder = new Builder();
            builder.deviceSurfaceManagerProvider = config.deviceSurfaceManagerProvider;
            return builder;
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        public Builder setDeviceSurfaceManagerProvider(CameraDeviceSurfaceManager.Provider provider) {
            deviceSurfaceManagerProvider = provider;
            return this;
        }

        public CameraXConfig build() {
            return new CameraXConfig(deviceSurfaceManagerProvider);
        }
    }
}
