// Stand-in for androidx.camera.view.PreviewView. The real CameraX library is not reachable
// here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.CameraDeviceStandIn;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Shows the camera preview. Its stream state is STREAMING while a bound, active Preview streams
 * to its surface provider; getBitmap draws the luminance of the camera's last frame.
 */
public class PreviewView extends FrameLayout {
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
        @Override
        public void onSurfaceRequested(Size resolution) {
            device = CameraDeviceStandIn.bound();
            setStreaming(true);
        }

        @Override
        public void onSurfaceReleased() {
            CameraDeviceStandIn streamed = device;
            shownFrame = streamed != null ? streamed.getLastFrame() : null;
            setStreaming(false);
        }
    };
    private volatile boolean streaming;
    // The device the last stream came from, and its last frame once that stream stopped.
    @Nullable
    private volatile CameraDeviceStandIn device;
    @Nullable
    private volatile CameraDeviceStandIn.Frame shownFrame;
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    /**
     * The mode is only stored; CameraX picks between SurfaceView and TextureView by it, while here
     * it changes nothing.
     */
    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    /**
     * A view-sized grey bitmap of the last frame's luminance, scaled nearest-neighbour; once the
     * stream stops, of the last frame it showed. Null when no frame was shown or before layout.
     */
    @Nullable
    public Bitmap getBitmap() {
        CameraDeviceStandIn streamed = device;
        CameraDeviceStandIn.Frame frame = !streaming ? shownFrame : streamed != null ? streamed.getLastFrame() : null;
        int width = getWidth();
        int height = getHeight();
        if (frame == null || width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (int) ((long) y * frame.height / height) * frame.width;
            for (int x = 0; x < width; x++) {
                int luma = frame.nv21[row + (int) ((long) x * frame.width / width)] & 0xFF;
                pixels[y * width + x] = 0xFF000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // The state changes on the main thread.
    private void setStreaming(boolean streaming) {
        this.streaming = streaming;
        StreamState state = streaming ? StreamState.STREAMING : StreamState.IDLE;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            streamState.setValue(state);
        } else {
            streamState.postValue(state);
        }
    }

    public enum StreamState {
        IDLE,
        STREAMING
    }

    public enum ScaleType {
        FILL_START,
        FILL_CENTER,
        FILL_END,
        FIT_START,
        FIT_CENTER,
        FIT_END
    }

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }
}
