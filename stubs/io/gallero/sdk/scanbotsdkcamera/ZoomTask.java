// Stand-in for the zoom task of the CWAC-camera fork that the library was built on, written from
// its callers here. com.commonsware.cwac.camera.a.zoomTo(level) makes one; start() moves the open
// camera to that zoom index and then runs the completion callback.
package io.gallero.sdk.scanbotsdkcamera;

import android.hardware.Camera;

public class ZoomTask {

    private final Camera camera;
    private final int level;
    private Runnable completionCallback;

    /**
     * camera is null when no camera is open; start() then does nothing.
     */
    public ZoomTask(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public Runnable getCompletionCallback() {
        return completionCallback;
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * With smooth zoom the camera moves step by step and the callback runs once it reports that
     * it stopped. Otherwise the index is written into the parameters, they are applied, and the
     * callback runs at once.
     */
    public void start() {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isSmoothZoomSupported() && parameters.getZoom() != level) {
            camera.setZoomChangeListener((zoomValue, stopped, zoomedCamera) -> {
                if (stopped) {
                    zoomedCamera.setZoomChangeListener(null);
                    complete();
                }
            });
            camera.startSmoothZoom(level);
        } else {
            parameters.setZoom(level);
            camera.setParameters(parameters);
            complete();
        }
    }

    private void complete() {
        Runnable callback = completionCallback;
        if (callback != null) {
            callback.run();
        }
    }
}
