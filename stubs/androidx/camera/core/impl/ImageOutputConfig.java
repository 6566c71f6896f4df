// Stand-in for androidx.camera.core.impl.ImageOutputConfig. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core.impl;

import android.util.Size;

import androidx.annotation.Nullable;

/** The output settings of a use case, read by the surface manager. */
public interface ImageOutputConfig {
    /** getTargetAspectRatio() when no aspect ratio was set. */
    int ASPECT_RATIO_UNSET = -1;

    @Nullable
    Size getTargetResolution();

    /** An AspectRatio value or ASPECT_RATIO_UNSET. */
    int getTargetAspectRatio();

    @Nullable
    Size getDefaultResolution();

    @Nullable
    Size getMaxResolution();

    /** The ImageFormat the use case streams: PRIVATE, JPEG or YUV_420_888. */
    int getInputFormat();

    /** Output setters shared by the use case builders; T is the builder type. */
    interface Builder<T> {
        T setTargetResolution(Size resolution);

        T setTargetAspectRatio(int aspectRatio);

        T setDefaultResolution(Size resolution);

        T setMaxResolution(Size resolution);
    }
}
