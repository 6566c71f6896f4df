// Stand-in for androidx.camera.core.MeteringPointFactory. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.graphics.PointF;

/** Turns view coordinates into metering points; subclasses define the mapping. */
public abstract class MeteringPointFactory {

    /** Maps (x, y) to normalized sensor coordinates. */
    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y);
    }
}
