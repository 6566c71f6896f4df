// Stand-in for androidx.camera.core.ImageProxy. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** An image from the camera; close it when done so the next one can come. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    /** An ImageFormat value: YUV_420_888 for analysis, JPEG for captures. */
    int getFormat();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** One plane of pixel data. */
    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
