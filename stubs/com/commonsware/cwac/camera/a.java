// Stand-in for the camera view of the CWAC-camera fork that the library was built on, written from
// its callers here (io.gallero.sdk.camera.CameraView extends it; GalleroCameraView drives it). It
// opens an android.hardware.Camera on resume, shows the preview in a SurfaceView child laid out by
// preview size and display orientation, and runs preview frames, focus, zoom, flash and picture
// taking on that camera. Methods without "Sync" post their work on the main looper, in order;
// the "Sync" ones run at once.
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import io.gallero.sdk.scanbotsdkcamera.PictureTransaction;
import io.gallero.sdk.scanbotsdkcamera.ZoomTask;

public class a extends ViewGroup implements Camera.AutoFocusCallback {

    private static final String TAG = "CameraView";

    /**
     * Queue of the posted variants. onPause clears it, so nothing posted before reaches the next
     * camera.
     */
    private final Handler cameraHandler = new Handler(Looper.getMainLooper());
    private final SurfacePreview surfacePreview;

    private CameraHost host;
    /**
     * Volatile because preview frames read the parameters on a worker thread.
     */
    private volatile Camera openCamera;
    private int openCameraId;
    private boolean previewing;
    private int previewDisplayOrientation;
    /**
     * On while an orientation lock leaves pictures free: it keeps the device's orientation, rounded
     * to 90 degrees, for the pictures; -1 while that is unknown or the listener is off.
     */
    private OrientationEventListener deviceOrientationListener;
    private int deviceOrientation = -1;
    private Camera.Size chosenPreviewSize;
    private Camera.Size defaultPreviewSize;
    private Camera.Size defaultPictureSize;

    /**
     * Nothing overridable is called here: the Kotlin subclass's fields are not set yet.
     */
    public a(Context context) {
        super(context);
        surfacePreview = new SurfacePreview(context);
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    /**
     * Holds the preview view from construction on; the view becomes child 0 when the camera opens.
     */
    public PreviewStrategy getPreviewStrategy() {
        return surfacePreview;
    }

    /**
     * Degrees the preview is turned clockwise on screen; set when the preview is initialised.
     */
    public int getDisplayOrientation() {
        return previewDisplayOrientation;
    }

    /**
     * The preview size chosen for the open camera, or null before the preview is initialised.
     */
    public Camera.Size getPreviewSize() {
        return chosenPreviewSize;
    }

    /**
     * Used instead of the host's preview size from the next preview initialisation on.
     */
    public void setDefaultPreviewSize(Camera.Size defaultPreviewSize) {
        this.defaultPreviewSize = defaultPreviewSize;
    }

    /**
     * Used instead of the host's picture size for the next pictures.
     */
    public void setDefaultPictureSize(Camera.Size defaultPictureSize) {
        this.defaultPictureSize = defaultPictureSize;
    }

    /**
     * Opens the host's camera and adds the preview child. When the view already has a size, the
     * preview is initialised on the main looper, after the subclass's onResume has finished;
     * otherwise the next layout does it.
     */
    public void onResume() {
        if (openCamera != null) {
            return;
        }
        if (host == null) {
            throw new IllegalStateException("No camera host set");
        }

        openCameraId = host.getCameraId();
        final Camera camera = Camera.open(openCameraId);
        openCamera = camera;
        onCameraOpen(camera);

        View previewView = surfacePreview.a();
        if (indexOfChild(previewView) < 0) {
            addView(previewView);
        }
        surfacePreview.attach(camera);

        if (getWidth() > 0 && getHeight() > 0) {
            cameraHandler.post(() -> {
                if (openCamera == camera && chosenPreviewSize == null && getWidth() > 0 && getHeight() > 0) {
                    initPreview(getWidth(), getHeight());
                    requestLayout();
                }
            });
        }
    }

    /**
     * Stops the preview, releases the camera and forgets the preview size.
     */
    public void onPause() {
        cameraHandler.removeCallbacksAndMessages(null);
        Camera camera = openCamera;
        if (camera != null) {
            stopPreview();
            camera.release();
        }
        openCamera = null;
        previewing = false;
        chosenPreviewSize = null;
    }

    /**
     * Called right after the camera is opened in onResume, before the preview child is added.
     */
    public void onCameraOpen(Camera camera) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if (openCamera != null && chosenPreviewSize == null && width > 0 && height > 0) {
            initPreview(width, height);
        }

        View previewView = surfacePreview.a();
        if (indexOfChild(previewView) < 0) {
            return;
        }

        int childWidth = width;
        int childHeight = height;
        Camera.Size size = chosenPreviewSize;
        if (size != null && width > 0 && height > 0) {
            // The preview buffer is turned by the display orientation, so at 90 or 270 degrees
            // its width is the height on screen.
            boolean turned = previewDisplayOrientation == 90 || previewDisplayOrientation == 270;
            int previewWidth = turned ? size.height : size.width;
            int previewHeight = turned ? size.width : size.height;
            float scaleX = width / (float) previewWidth;
            float scaleY = height / (float) previewHeight;
            boolean fill = host == null || host.useFullBleedPreview();
            float scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }

        // Centred; in fill mode the overhang on either side is cut off by this view's bounds.
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;
        previewView.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        previewView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    /**
     * Chooses the display orientation and preview size for a view of width by height pixels,
     * applies them to the camera, and starts the preview.
     */
    private void initPreview(int width, int height) {
        Camera camera = openCamera;
        Camera.Parameters parameters = camera.getParameters();

        previewDisplayOrientation = computeDisplayOrientation();
        chosenPreviewSize = defaultPreviewSize != null
                ? defaultPreviewSize
                : host.getPreviewSize(previewDisplayOrientation, width, height, parameters);
        parameters.setPreviewSize(chosenPreviewSize.width, chosenPreviewSize.height);

        CameraHost.RecordingHint hint = host.getRecordingHint();
        if (hint == CameraHost.RecordingHint.VIDEO_ONLY) {
            parameters.setRecordingHint(true);
        } else if (hint == CameraHost.RecordingHint.STILL_ONLY || hint == CameraHost.RecordingHint.NONE) {
            parameters.setRecordingHint(false);
        }

        parameters = host.adjustPreviewParameters(parameters);
        camera.setDisplayOrientation(previewDisplayOrientation);
        camera.setParameters(parameters);
        startPreview();
    }

    /**
     * Posts startPreviewSync() when a camera is open.
     */
    public void startPreview() {
        if (openCamera == null) {
            return;
        }
        cameraHandler.post(() -> {
            if (openCamera != null) {
                startPreviewSync();
            }
        });
    }

    public void startPreviewSync() {
        Camera camera = openCamera;
        if (camera == null) {
            return;
        }
        camera.startPreview();
        previewing = true;
    }

    public void stopPreview() {
        Camera camera = openCamera;
        if (camera != null) {
            camera.stopPreview();
        }
        previewing = false;
    }

    /**
     * The open camera's parameters, or null when no camera is open. A camera released on another
     * thread in the meantime also gives null.
     */
    public Camera.Parameters getCameraParameters() {
        Camera camera = openCamera;
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not read the camera parameters", e);
            return null;
        }
    }

    public void setCameraParameters(final Camera.Parameters parameters) {
        cameraHandler.post(() -> setCameraParametersSync(parameters));
    }

    /**
     * Does nothing when no camera is open or parameters is null.
     */
    public void setCameraParametersSync(Camera.Parameters parameters) {
        Camera camera = openCamera;
        if (camera != null && parameters != null) {
            camera.setParameters(parameters);
        }
    }

    public void setPreviewCallback(final Camera.PreviewCallback callback) {
        cameraHandler.post(() -> setPreviewCallbackSync(callback));
    }

    /**
     * Frames go to callback in the buffers given with addPreviewCallbackBuffer; null stops them.
     */
    public void setPreviewCallbackSync(Camera.PreviewCallback callback) {
        Camera camera = openCamera;
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(callback);
        }
    }

    public void addPreviewCallbackBuffer(final byte[] buffer) {
        cameraHandler.post(() -> addPreviewCallbackBufferSync(buffer));
    }

    public void addPreviewCallbackBufferSync(byte[] buffer) {
        Camera camera = openCamera;
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * The result comes to onAutoFocus.
     */
    public void autoFocus() {
        Camera camera = openCamera;
        if (camera != null) {
            camera.autoFocus(this);
        }
    }

    public void cancelAutoFocus() {
        Camera camera = openCamera;
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * True while the preview runs on a camera that lists the auto or macro focus mode. The current
     * mode does not count, since callers switch to auto focus after asking.
     */
    public boolean isAutoFocusAvailable() {
        if (!previewing) {
            return false;
        }
        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) {
            return false;
        }
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null
                && (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                || modes.contains(Camera.Parameters.FOCUS_MODE_MACRO));
    }

    /**
     * Hands the result on to the host.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (host != null) {
            host.onAutoFocus(success, camera);
        }
    }

    /**
     * Takes a picture for xact and hands the JPEG to xact's host (this view's host when xact has
     * none), then restarts the preview.
     *
     * @throws IllegalStateException when no preview is running
     */
    public void takePicture(final PictureTransaction xact) {
        Camera camera = openCamera;
        if (camera == null || !previewing) {
            throw new IllegalStateException("Preview is not running");
        }
        final CameraHost pictureHost = xact.getHost() != null ? xact.getHost() : host;

        Camera.Parameters parameters = camera.getParameters();
        if (xact.getFlashMode() != null) {
            parameters.setFlashMode(xact.getFlashMode());
        }
        Camera.Size pictureSize = defaultPictureSize != null
                ? defaultPictureSize
                : pictureHost.getPictureSize(xact, parameters);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        camera.setParameters(parameters);

        final int imageOrientation = computeImageOrientation();
        Camera.ShutterCallback shutter = xact.isShutterEnabled() ? pictureHost.getShutterCallback() : null;

        // The camera stops its preview for the capture.
        previewing = false;
        camera.takePicture(shutter, null, (data, pictureCamera) -> {
            pictureHost.saveImage(xact, data, imageOrientation);
            startPreview();
        });
    }

    /**
     * A task that moves the open camera to the zoom index level once started.
     */
    public ZoomTask zoomTo(int level) {
        return new ZoomTask(openCamera, level);
    }

    /**
     * null when no camera is open.
     */
    public String getFlashMode() {
        Camera.Parameters parameters = getCameraParameters();
        return parameters == null ? null : parameters.getFlashMode();
    }

    /**
     * Applied through setCameraParameters, so it takes effect once the main looper runs.
     */
    public void setFlashMode(String mode) {
        Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            parameters.setFlashMode(mode);
            setCameraParameters(parameters);
        }
    }

    /**
     * Locks the activity to portrait, either way up. With lockPicture pictures follow the display
     * rotation; without it, how the device is held.
     */
    public void lockToPortrait(boolean lockPicture) {
        requestActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        followDeviceOrientation(!lockPicture);
    }

    /**
     * Locks the activity to landscape, either way up. With lockPicture pictures follow the display
     * rotation; without it, how the device is held.
     */
    public void lockToLandscape(boolean lockPicture) {
        requestActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        followDeviceOrientation(!lockPicture);
    }

    public void unlockOrientation() {
        requestActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        followDeviceOrientation(false);
    }

    private void followDeviceOrientation(boolean follow) {
        if (deviceOrientationListener == null) {
            deviceOrientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation != ORIENTATION_UNKNOWN) {
                        deviceOrientation = (orientation + 45) / 90 * 90 % 360;
                    }
                }
            };
        }
        if (follow) {
            deviceOrientationListener.enable();
        } else {
            deviceOrientationListener.disable();
            deviceOrientation = -1;
        }
    }

    /**
     * Does nothing when the view's context does not wrap an activity.
     */
    private void requestActivityOrientation(int orientation) {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(orientation);
        }
    }

    /**
     * Clockwise degrees that turn the camera image upright on the display. Front cameras are
     * mirrored, so their result is taken the other way round.
     */
    private int computeDisplayOrientation() {
        Camera.CameraInfo info = openCameraInfo();
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Clockwise degrees that turn a picture upright, for the device's orientation while it is
     * followed (a device turned by d degrees is a display rotation of 360 - d), else for the
     * current display rotation.
     */
    private int computeImageOrientation() {
        Camera.CameraInfo info = openCameraInfo();
        int degrees = deviceOrientation >= 0 ? (360 - deviceOrientation) % 360 : displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * A back camera at 0 degrees when the device does not list the open camera.
     */
    private Camera.CameraInfo openCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (openCameraId >= 0 && openCameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(openCameraId, info);
        }
        return info;
    }

    private int displayRotationDegrees() {
        Display display = getDisplay();
        if (display == null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return 0;
            }
            display = windowManager.getDefaultDisplay();
        }
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Shows the preview in a SurfaceView. The camera gets the surface once both exist, whichever
     * comes first.
     */
    private final class SurfacePreview implements PreviewStrategy, SurfaceHolder.Callback {

        private final SurfaceView surfaceView;
        private boolean surfaceReady;

        SurfacePreview(Context context) {
            surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(this);
        }

        @Override
        public View a() {
            return surfaceView;
        }

        void attach(Camera camera) {
            if (!surfaceReady) {
                return;
            }
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not show the preview on the surface", e);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            Camera camera = openCamera;
            if (camera != null) {
                attach(camera);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }
    }
}
