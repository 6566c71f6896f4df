// Stand-in for androidx.camera.core.ZoomState. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** The zoom ratio of a camera and the range it allows. */
public interface ZoomState {
    float getZoomRatio();

    float getMinZoomRatio();

    /**
     * CameraX's ZoomState also has getLinearZoom, which this interface lacks.
     */
    float getMaxZoomRatio();
}
