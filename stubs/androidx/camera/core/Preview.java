// Stand-in for androidx.camera.core.Preview. The real CameraX library is not reachable here;
// this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Size;

import androidx.annotation.Nullable;

/** Streams the camera to a SurfaceProvider (a PreviewView) while bound and active. */
public final class Preview extends UseCase {
    @Nullable
    private SurfaceProvider surfaceProvider;
    // The provider the camera streams to now; null when not streaming.
    @Nullable
    private SurfaceProvider streamingTo;

    private Preview(Config config) {
        super(config);
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
        synchronized (this) {
            this.surfaceProvider = surfaceProvider;
        }
        updateStream();
    }

    /** The resolution picked for the preview stream while bound, else null. */
    @Nullable
    public Size getAttachedSurfaceResolution() {
        return getResolution();
    }

    @Override
    void onStateChanged() {
        updateStream();
    }

    // Streams when bound, active and given a provider; tells the providers when that changes.
    private void updateStream() {
        SurfaceProvider stopped;
        SurfaceProvider started;
        Size resolution = getResolution();
        synchronized (this) {
            SurfaceProvider wanted = isActive() && resolution != null ? surfaceProvider : null;
            if (wanted == streamingTo) {
                return;
            }
            stopped = streamingTo;
            started = wanted;
            streamingTo = wanted;
        }
        if (stopped != null) {
            stopped.onSurfaceReleased();
        }
        if (started != null) {
            // CameraX hands the provider a single SurfaceRequest and reports the release through
            // that request, not through a size and a second callback as this stub does.
            started.onSurfaceRequested(resolution);
        }
    }

    /** Receives the preview stream. */
    public interface SurfaceProvider {
        /** The camera starts streaming frames of this resolution. */
        void onSurfaceRequested(Size resolution);

        /** The camera stopped streaming. */
        void onSurfaceReleased();
    }

    public static final class Builder extends OutputBuilder<Builder, Preview> {
        public Builder() {
            super(ImageFormat.PRIVATE);
        }

        @Override
        public Preview build() {
            return new Preview(config.copy());
        }
    }
}
