// Stand-in for androidx.camera.camera2.internal.Camera2DeviceSurfaceManager. The real CameraX
// library is not reachable here; this is written from the library's callers in
// io.gallero.sdk.ui.camera.
package androidx.camera.camera2.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.ImageOutputConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks use case resolutions from each camera's SCALER_STREAM_CONFIGURATION_MAP: the target
 * resolution if set, else the supported size of the target aspect ratio nearest the default
 * resolution and not above the max resolution.
 */
public class Camera2DeviceSurfaceManager implements CameraDeviceSurfaceManager {
    // Used when nothing is requested and the camera lists no sizes.
    private static final Size FALLBACK_SIZE = new Size(640, 480);
    private static final double ASPECT_TOLERANCE = 0.05;

    private final CameraManager cameraManager;
    // Stream maps by camera id (null when a camera has none); cameras added later are read lazily.
    private final Map<String, StreamConfigurationMap> streamMaps = new HashMap<>();

    public Camera2DeviceSurfaceManager(Context context, Object cameraManager,
            Set<String> availableCameraIds) {
        this.cameraManager = cameraManager instanceof CameraManager
                ? (CameraManager) cameraManager
                : context.getSystemService(CameraManager.class);
        for (String cameraId : availableCameraIds) {
            streamMap(cameraId);
        }
    }

    /**
     * Chooses a size for one use case on its own, while CameraX's surface manager also checks that
     * the sizes of all bound use cases form a stream combination the camera supports.
     */
    @Override
    public Size getSuggestedResolution(String cameraId, ImageOutputConfig config) {
        Size target = config.getTargetResolution();
        if (target != null) {
            // Returned even when the camera lists no such size, while CameraX treats a target
            // resolution as a preference and picks among the supported sizes.
            return target;
        }
        Size defaultSize = config.getDefaultResolution();
        Size maxSize = config.getMaxResolution();
        Size[] supported = supportedSizes(cameraId, config.getInputFormat());
        if (supported.length == 0) {
            if (defaultSize != null) {
                return defaultSize;
            }
            return maxSize != null ? maxSize : FALLBACK_SIZE;
        }

        // Not above the max resolution (by pixel count); if nothing fits, the smallest size.
        List<Size> candidates = new ArrayList<>();
        Size smallest = supported[0];
        for (Size size : supported) {
            if (maxSize == null || area(size) <= area(maxSize)) {
                candidates.add(size);
            }
            if (area(size) < area(smallest)) {
                smallest = size;
            }
        }
        if (candidates.isEmpty()) {
            candidates.add(smallest);
        }

        // Of the target aspect ratio, when the camera has any.
        int aspectRatio = config.getTargetAspectRatio();
        if (aspectRatio != ImageOutputConfig.ASPECT_RATIO_UNSET) {
            double wanted = aspectRatio == AspectRatio.RATIO_16_9 ? 16.0 / 9.0 : 4.0 / 3.0;
            List<Size> matching = new ArrayList<>();
            for (Size size : candidates) {
                double ratio = (double) Math.max(size.getWidth(), size.getHeight())
                        / Math.min(size.getWidth(), size.getHeight());
                if (Math.abs(ratio - wanted) < ASPECT_TOLERANCE) {
                    matching.add(size);
                }
            }
            if (!matching.isEmpty()) {
                candidates = matching;
            }
        }

        // Nearest the default resolution by pixel count, the larger on a tie; without a
        // default, the largest.
        Size best = null;
        for (Size size : candidates) {
            if (best == null) {
                best = size;
            } else if (defaultSize == null) {
                if (area(size) > area(best)) {
                    best = size;
                }
            } else {
                long distance = Math.abs(area(size) - area(defaultSize));
                long bestDistance = Math.abs(area(best) - area(defaultSize));
                if (distance < bestDistance || distance == bestDistance && area(size) > area(best)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** Sizes the camera lists for the format, else its PRIVATE (preview) sizes. */
    protected Size[] supportedSizes(String cameraId, int format) {
        StreamConfigurationMap map = streamMap(cameraId);
        if (map == null) {
            return new Size[0];
        }
        Size[] sizes = outputSizes(map, format);
        if (sizes.length == 0 && format != ImageFormat.PRIVATE) {
            sizes = outputSizes(map, ImageFormat.PRIVATE);
        }
        return sizes;
    }

    @Nullable
    private synchronized StreamConfigurationMap streamMap(String cameraId) {
        if (!streamMaps.containsKey(cameraId)) {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                streamMaps.put(cameraId, characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            } catch (CameraAccessException | IllegalArgumentException e) {
                throw new IllegalStateException("Cannot read camera " + cameraId, e);
            }
        }
        return streamMaps.get(cameraId);
    }

    private static Size[] outputSizes(StreamConfigurationMap map, int format) {
        Size[] sizes = map.getOutputSizes(format);
        return sizes != null ? sizes : new Size[0];
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }
}
