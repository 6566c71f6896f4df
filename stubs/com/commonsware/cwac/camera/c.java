// Stand-in for the camera host base class of the CWAC-camera fork that the library was built on,
// written from its callers here (io.gallero.sdk.camera.CameraHost extends it). It picks the camera
// by facing, proposes the largest supported preview and picture sizes, and plays the focus sound
// when an autofocus succeeds.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;

import java.util.List;

import io.gallero.sdk.scanbotsdkcamera.PictureTransaction;

public class c implements CameraHost {

    /**
     * Made on the first successful focus, so a host that never focuses loads no sounds.
     */
    private MediaActionSound focusSound;

    /**
     * The context is taken for the callers' constructor; this base class needs none of it.
     */
    public c(Context context) {
    }

    /**
     * The first camera whose facing matches useFrontFacingCamera(), or 0 when none does.
     */
    @Override
    public int getCameraId() {
        int wantedFacing = useFrontFacingCamera()
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wantedFacing) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    /**
     * The largest supported preview size by area, or the current one when none are listed.
     */
    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return largest(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    /**
     * The largest supported picture size by area, or the current one when none are listed.
     */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return largest(parameters.getSupportedPictureSizes(), parameters.getPictureSize());
    }

    @Override
    public boolean useFullBleedPreview() {
        return true;
    }

    /**
     * Decides which camera getCameraId() picks.
     */
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image, int imageOrientation) {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            if (focusSound == null) {
                focusSound = new MediaActionSound();
            }
            focusSound.play(MediaActionSound.FOCUS_COMPLETE);
        }
    }

    private static Camera.Size largest(List<Camera.Size> sizes, Camera.Size fallback) {
        Camera.Size result = fallback;
        if (sizes == null) {
            return result;
        }
        long bestArea = -1;
        for (Camera.Size size : sizes) {
            long area = (long) size.width * size.height;
            if (area > bestArea) {
                bestArea = area;
                result = size;
            }
        }
        return result;
    }
}
