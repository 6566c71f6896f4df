// Stand-in for the picture transaction of the CWAC-camera fork that the library was built on,
// written from its callers here. It carries the settings of one capture to
// com.commonsware.cwac.camera.a.takePicture and names the host that receives the picture.
package io.gallero.sdk.scanbotsdkcamera;

import com.commonsware.cwac.camera.CameraHost;

public class PictureTransaction {

    private final CameraHost host;

    private boolean lockFocus = false;
    private boolean shutterEnabled = true;
    private boolean fastCapture = false;
    /**
     * null leaves the camera's flash mode as it is.
     */
    private String flashMode = null;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    /**
     * The host that gets the picture size, the shutter callback and the image of this capture.
     */
    public CameraHost getHost() {
        return host;
    }

    /**
     * Carried for the callers; the camera view does not focus before a capture on its own.
     */
    public boolean getLockFocus() {
        return lockFocus;
    }

    public void setLockFocus(boolean lockFocus) {
        this.lockFocus = lockFocus;
    }

    /**
     * When true, the host's shutter callback is passed to the camera.
     */
    public boolean isShutterEnabled() {
        return shutterEnabled;
    }

    public void setShutterEnabled(boolean shutterEnabled) {
        this.shutterEnabled = shutterEnabled;
    }

    /**
     * Carried for the callers; the camera view restarts the preview after every capture.
     */
    public boolean isFastCapture() {
        return fastCapture;
    }

    public void setFastCapture(boolean fastCapture) {
        this.fastCapture = fastCapture;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }
}
