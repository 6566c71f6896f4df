// Stand-in for androidx.camera.core.AspectRatio. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** Aspect ratios a use case can target. */
public final class AspectRatio {
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
