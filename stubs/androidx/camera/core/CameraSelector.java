// Stand-in for androidx.camera.core.CameraSelector. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/** Picks a camera by lens facing, optionally with an extension mode. */
public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    @Nullable
    private final Integer lensFacing;
    // ExtensionMode value; 0 is ExtensionMode.NONE.
    private final int extensionMode;

    private CameraSelector(@Nullable Integer lensFacing, int extensionMode) {
        this.lensFacing = lensFacing;
        this.extensionMode = extensionMode;
    }

    /** The required lens facing, or null when any camera will do. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public Integer getLensFacing() {
        return lensFacing;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public int getExtensionMode() {
        return extensionMode;
    }

    /** Used by ExtensionsManager to make an extension-enabled selector. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CameraSelector withExtensionMode(int mode) {
        return new CameraSelector(lensFacing, mode);
    }

    public static final class Builder {
        @Nullable
        private Integer lensFacing;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing, 0);
        }
    }
}
