// Stand-in for the camera host interface of the CWAC-camera fork that the library was built on,
// written from its callers here. The camera view asks its host which camera to open, which sizes
// to use, and hands it focus results and taken pictures. c is the base implementation.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

import io.gallero.sdk.scanbotsdkcamera.PictureTransaction;

public interface CameraHost {

    /**
     * How the camera will be used; the camera view passes it on as the recording hint of the
     * parameters (ANY leaves the hint as the camera has it).
     */
    enum RecordingHint {
        STILL_ONLY,
        VIDEO_ONLY,
        ANY,
        NONE
    }

    /**
     * The id of the camera to open, as Camera.open(int) takes it.
     */
    int getCameraId();

    /**
     * Last changes to the preview parameters before they are applied; returns the parameters to
     * apply.
     */
    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    /**
     * The preview size for a view of width by height pixels, shown at displayOrientation degrees.
     */
    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    /**
     * Called when a picture is taken with the shutter enabled; null for none.
     */
    Camera.ShutterCallback getShutterCallback();

    /**
     * The size of the picture that xact takes. xact may be null when no capture is running.
     */
    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    /**
     * True fills the view with the preview and crops it; false fits the whole preview into the
     * view.
     */
    boolean useFullBleedPreview();

    RecordingHint getRecordingHint();

    /**
     * Receives the JPEG of a picture taken for xact. imageOrientation is the clockwise rotation, in
     * degrees, that turns the image upright.
     */
    void saveImage(PictureTransaction xact, byte[] image, int imageOrientation);

    void onAutoFocus(boolean success, Camera camera);
}
