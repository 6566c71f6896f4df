// Stand-in for androidx.camera.core.Camera. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** A camera that use cases are bound to. */
public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
