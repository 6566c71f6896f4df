// Stand-in for androidx.camera.core.ImageCaptureException. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** Why ImageCapture.takePicture failed. */
public class ImageCaptureException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This holds only a message, whereas CameraX's exception also carries an error code.
     */
    public ImageCaptureException(String message) {
        super(message);
    }
}
