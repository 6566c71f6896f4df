// Stand-in for androidx.camera.core.CameraInfo. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.view.Surface;

import androidx.lifecycle.LiveData;

/** What a camera reports about itself. */
public abstract class CameraInfo {
    private final int lensFacing;
    private final int sensorOrientation;

    /** The camera implementation passes the lens facing and the sensor orientation in degrees. */
    protected CameraInfo(int lensFacing, int sensorOrientation) {
        this.lensFacing = lensFacing;
        this.sensorOrientation = sensorOrientation;
    }

    public abstract LiveData<ZoomState> getZoomState();

    /** TorchState.ON or TorchState.OFF. */
    public abstract LiveData<Integer> getTorchState();

    int getLensFacing() {
        return lensFacing;
    }

    int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * Degrees the sensor image must turn clockwise to look upright at the given Surface
     * rotation. Back: (sensor - surface + 360) % 360, front: (sensor + surface) % 360.
     */
    int getRelativeRotationDegrees(int surfaceRotation) {
        int surfaceDegrees;
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                surfaceDegrees = 90;
                break;
            case Surface.ROTATION_180:
                surfaceDegrees = 180;
                break;
            case Surface.ROTATION_270:
                surfaceDegrees = 270;
                break;
            default:
                // Any value other than the three named rotations counts as 0 degrees here, whereas
                // CameraX's conversion of a surface rotation throws an IllegalArgumentException
                // for it.
                surfaceDegrees = 0;
                break;
        }
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            return (sensorOrientation + surfaceDegrees) % 360;
        }
        return (sensorOrientation - surfaceDegrees + 360) % 360;
    }
}
