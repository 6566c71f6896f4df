// Part of the CameraX stand-in (the real library is not reachable here): the ImageProxy that
// the stand-in camera hands to ImageAnalysis and ImageCapture. Not a CameraX class itself.
package androidx.camera.core;

import android.graphics.ImageFormat;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** An in-memory image over byte arrays the stand-in camera was given. */
final class StandInImageProxy implements ImageProxy {
    private final int width;
    private final int height;
    private final int format;
    private final PlaneProxy[] planes;
    private final int rotationDegrees;
    @Nullable
    private final Consumer<ImageProxy> onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    private StandInImageProxy(int width, int height, int format, PlaneProxy[] planes,
            int rotationDegrees, @Nullable Consumer<ImageProxy> onClose) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.planes = planes;
        this.rotationDegrees = rotationDegrees;
        this.onClose = onClose;
    }

    /**
     * Wraps an NV21 frame as YUV_420_888 the way semi-planar devices do: a Y plane with pixel
     * stride 1, and U and V planes with pixel stride 2 over the interleaved VU bytes.
     */
    static StandInImageProxy yuv(int width, int height, byte[] nv21, int rotationDegrees,
            Consumer<ImageProxy> onClose) {
        int ySize = width * height;
        int chromaSize = ySize / 2;
        PlaneProxy[] planes = {
                new Plane(slice(nv21, 0, ySize), width, 1),
                new Plane(slice(nv21, ySize + 1, chromaSize - 1), width, 2),
                new Plane(slice(nv21, ySize, chromaSize - 1), width, 2),
        };
        return new StandInImageProxy(width, height, ImageFormat.YUV_420_888, planes,
                rotationDegrees, onClose);
    }

    /** Wraps JPEG bytes as a one-plane JPEG image. */
    static StandInImageProxy jpeg(int width, int height, byte[] jpeg, int rotationDegrees) {
        PlaneProxy[] planes = {new Plane(ByteBuffer.wrap(jpeg), 0, 0)};
        return new StandInImageProxy(width, height, ImageFormat.JPEG, planes, rotationDegrees, null);
    }

    private static ByteBuffer slice(byte[] bytes, int offset, int length) {
        return ByteBuffer.wrap(bytes, offset, length).slice();
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true) && onClose != null) {
            onClose.accept(this);
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        if (closed.get()) {
            throw new IllegalStateException("Image is already closed");
        }
        return planes.clone();
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> rotationDegrees;
    }

    private static final class Plane implements PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
