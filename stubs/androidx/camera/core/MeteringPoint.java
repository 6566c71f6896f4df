// Stand-in for androidx.camera.core.MeteringPoint. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

/** A point in normalized sensor coordinates (0..1 on both axes when valid). */
public final class MeteringPoint {
    private final float x;
    private final float y;

    /**
     * This holds no size, whereas CameraX points also carry one, 0.15 by default.
     */
    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "MeteringPoint(" + x + ", " + y + ")";
    }
}
