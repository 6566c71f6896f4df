// Stand-in for androidx.camera.extensions.ExtensionMode. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.extensions;

/** Vendor extension modes a camera may offer. */
public final class ExtensionMode {
    /**
     * Only NONE and AUTO are defined; CameraX also has BOKEH, HDR, NIGHT and FACE_RETOUCH.
     */
    public static final int NONE = 0;
    public static final int AUTO = 5;

    private ExtensionMode() {
    }
}
