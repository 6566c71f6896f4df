// Stand-in for androidx.camera.core.DisplayOrientedMeteringPointFactory. The real CameraX
// library is not reachable here; this is written from the library's callers in
// io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.graphics.PointF;
import android.view.Display;

/**
 * Maps points of a width x height area shown upright on the display to normalized sensor
 * points, taking the display rotation, the sensor orientation and the lens facing into account.
 */
public final class DisplayOrientedMeteringPointFactory extends MeteringPointFactory {
    private final Display display;
    private final CameraInfo cameraInfo;
    private final float width;
    private final float height;

    public DisplayOrientedMeteringPointFactory(Display display, CameraInfo cameraInfo, float width, float height) {
        this.display = display;
        this.cameraInfo = cameraInfo;
        this.width = width;
        this.height = height;
    }

    @Override
    protected PointF convertPoint(float x, float y) {
        float u = x / width;
        float v = y / height;
        // The display shows the sensor image turned clockwise by this many degrees (and, for a
        // front camera, mirrored afterwards), so undo the mirror first, then turn back.
        int degrees = cameraInfo.getRelativeRotationDegrees(display.getRotation());
        if (cameraInfo.getLensFacing() == CameraSelector.LENS_FACING_FRONT) {
            u = 1f - u;
        }
        switch (degrees) {
            case 90:
                return new PointF(v, 1f - u);
            case 180:
                return new PointF(1f - u, 1f - v);
            case 270:
                return new PointF(1f - v, u);
            default:
                return new PointF(u, v);
        }
    }
}
