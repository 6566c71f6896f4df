// Stand-in for androidx.camera.core.ImageCapture. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Size;

import androidx.camera.lifecycle.CameraDeviceStandIn;

import java.util.concurrent.Executor;

/** Takes pictures: each takePicture delivers the next JPEG queued on the camera stand-in. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private final int captureMode;
    private final int jpegQuality;

    private ImageCapture(Builder builder) {
        super(builder.config.copy());
        captureMode = builder.captureMode;
        jpegQuality = builder.jpegQuality;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    /** Calls back on the executor with the picture, or with an error. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        CameraDeviceStandIn device = getDevice();
        Size resolution = getResolution();
        if (device == null || resolution == null || !isActive()) {
            fail(executor, callback, "Not bound to an active camera");
            return;
        }
        byte[] jpeg = device.pollPicture();
        if (jpeg == null) {
            fail(executor, callback, "The camera has no picture queued");
            return;
        }
        ImageProxy image = StandInImageProxy.jpeg(resolution.getWidth(), resolution.getHeight(),
                jpeg, getRotationDegrees());
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    private static void fail(Executor executor, OnImageCapturedCallback callback, String message) {
        ImageCaptureException exception = new ImageCaptureException(message);
        executor.execute(() -> callback.onError(exception));
    }

    /** Receives an in-memory picture; the receiver closes the image. */
    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder extends OutputBuilder<Builder, ImageCapture> {
        public Builder() {
            super(ImageFormat.JPEG);
        }
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        /**
         * The default stays 95 even after setCaptureMode(CAPTURE_MODE_MAXIMIZE_QUALITY). When no
         * quality is set, CameraX reports 100 in that mode and 95 only for minimum latency.
         */
        private int jpegQuality = 95;

        public Builder setJpegQuality(int jpegQuality) {
            if (jpegQuality < 1 || jpegQuality > 100) {
                throw new IllegalArgumentException("JPEG quality must be in 1..100: " + jpegQuality);
            }
            this.jpegQuality = jpegQuality;
            return this;
        }

        /** Accepted for the callers; in-memory captures do no file I/O, so it is not used. */
        public Builder setIoExecutor(Executor executor) {
            return this;
        }

        public Builder setCaptureMode(int captureMode) {
            if (captureMode != CAPTURE_MODE_MAXIMIZE_QUALITY && captureMode != CAPTURE_MODE_MINIMIZE_LATENCY) {
                throw new IllegalArgumentException("Unknown capture mode " + captureMode);
            }
            this.captureMode = captureMode;
            return this;
        }

        @Override
        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
