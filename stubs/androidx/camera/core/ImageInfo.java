// Stand-in for androidx.camera.core.ImageInfo. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** Metadata of an ImageProxy. */
public interface ImageInfo {
    /** Degrees the image must turn clockwise to look upright at the target rotation. */
    int getRotationDegrees();
}
