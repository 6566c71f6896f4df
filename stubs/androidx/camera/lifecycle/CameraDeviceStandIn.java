// Part of the CameraX stand-in (the real library is not reachable here): the camera device
// behind androidx.camera.core.Camera, which ProcessCameraProvider binds use cases to. Written
// from the library's callers in io.gallero.sdk.ui.camera. Tests and examples feed it what a real
// device would produce: frames, pictures, focus outcomes and available extensions.
package androidx.camera.lifecycle;

import android.app.ActivityThread;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Looper;
import android.util.Range;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.extensions.ExtensionMode;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One camera device, by camera id. Its lens facing, sensor orientation, zoom range and flash
 * come from the CameraCharacteristics registered with the CameraManager (in tests,
 * ShadowCameraManager.addCamera) and are read when use cases are first bound to it.
 */
public final class CameraDeviceStandIn implements Camera {
    // Devices of the current Application; a new Application (a new Robolectric test) starts over.
    private static final Map<String, CameraDeviceStandIn> devices = new HashMap<>();
    @Nullable
    private static Application devicesOwner;

    private final String cameraId;
    private final CameraControl control = new Control();
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>();
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);
    private final Deque<byte[]> pictures = new ArrayDeque<>();
    private final Set<Integer> extensions = new HashSet<>();
    @Nullable
    private volatile CameraInfo info;
    private float minZoom = 1f;
    private float maxZoom = 1f;
    private boolean flashAvailable;
    private boolean focusResult = true;
    @Nullable
    private FocusMeteringAction focusAction;
    @Nullable
    private volatile Frame lastFrame;
    private volatile List<UseCase> useCases = Collections.emptyList();
    private volatile boolean active;
    private volatile int extensionMode = ExtensionMode.NONE;

    private CameraDeviceStandIn(String cameraId) {
        this.cameraId = cameraId;
    }

    /** The device of a camera id, created on first use. */
    public static CameraDeviceStandIn forCamera(String cameraId) {
        synchronized (devices) {
            return currentDevices().computeIfAbsent(cameraId, CameraDeviceStandIn::new);
        }
    }

    /** The device that use cases are bound to now, or null. */
    @Nullable
    public static CameraDeviceStandIn bound() {
        synchronized (devices) {
            for (CameraDeviceStandIn device : currentDevices().values()) {
                if (!device.useCases.isEmpty()) {
                    return device;
                }
            }
            return null;
        }
    }

    private static Map<String, CameraDeviceStandIn> currentDevices() {
        Application application = ActivityThread.currentApplication();
        if (application != devicesOwner) {
            devices.clear();
            devicesOwner = application;
        }
        return devices;
    }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * A preview frame in NV21 (width x height luminance, then interleaved VU at half
     * resolution). It becomes the last frame (PreviewView.getBitmap) and, while an ImageAnalysis
     * is bound and active, goes to its analyzer as a YUV_420_888 image.
     */
    public void sendFrame(int width, int height, byte[] nv21) {
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) {
            throw new IllegalArgumentException("NV21 needs a positive even size: " + width + "x" + height);
        }
        int length = width * height * 3 / 2;
        if (nv21.length < length) {
            throw new IllegalArgumentException("NV21 " + width + "x" + height + " needs " + length
                    + " bytes, got " + nv21.length);
        }
        lastFrame = new Frame(width, height, Arrays.copyOf(nv21, length));
        if (!active) {
            return;
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).onFrame(width, height, Arrays.copyOf(nv21, length));
            }
        }
    }

    /** The JPEG the next ImageCapture.takePicture delivers; pictures queue up in order. */
    public synchronized void queuePicture(byte[] jpeg) {
        pictures.add(jpeg.clone());
    }

    /** The outcome of later focus metering requests; true until set. */
    public synchronized void setFocusResult(boolean focusSuccessful) {
        focusResult = focusSuccessful;
    }

    /** The action of the last successful startFocusAndMetering, null once cancelled. */
    @Nullable
    public synchronized FocusMeteringAction getFocusMeteringAction() {
        return focusAction;
    }

    /** ExtensionMode values this camera offers. */
    public synchronized void setAvailableExtensions(int... modes) {
        extensions.clear();
        for (int mode : modes) {
            extensions.add(mode);
        }
    }

    /** The extension mode use cases are bound with; ExtensionMode.NONE when unbound. */
    public int getExtensionMode() {
        return useCases.isEmpty() ? ExtensionMode.NONE : extensionMode;
    }

    /** A capture request option that Camera2Interop set on a bound use case, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getCaptureRequestOption(CaptureRequest.Key<T> key) {
        for (UseCase useCase : useCases) {
            Map<CaptureRequest.Key<?>, Object> options = useCase.getCaptureRequestOptions();
            if (options.containsKey(key)) {
                return (T) options.get(key);
            }
        }
        return null;
    }

    /** The use cases bound to this device now. */
    public List<UseCase> getBoundUseCases() {
        return useCases;
    }

    /** The last frame sent, or null. */
    @Nullable
    public Frame getLastFrame() {
        return lastFrame;
    }

    /** Null until use cases are first bound to this camera. */
    @Override
    public CameraInfo getCameraInfo() {
        // Null for a device taken from forCamera that was never bound, whereas the Camera that
        // CameraX's bindToLifecycle returns always has its CameraInfo.
        return info;
    }

    @Override
    public CameraControl getCameraControl() {
        return control;
    }

    /** Reads the camera's characteristics the first time it is bound. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void open(CameraCharacteristics characteristics) {
        Zoom zoom;
        synchronized (this) {
            if (info != null) {
                return;
            }
            zoom = readCharacteristics(characteristics);
        }
        setOnMainThread(zoomState, zoom);
    }

    private Zoom readCharacteristics(CameraCharacteristics characteristics) {
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        info = new Info(lensFacing != null ? lensFacing : CameraSelector.LENS_FACING_BACK,
                sensorOrientation != null ? sensorOrientation : 0);

        Range<Float> zoomRange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) : null;
        Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (zoomRange != null) {
            minZoom = zoomRange.getLower();
            maxZoom = zoomRange.getUpper();
        } else if (maxDigitalZoom != null) {
            maxZoom = Math.max(1f, maxDigitalZoom);
        }
        flashAvailable = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        return new Zoom(Math.min(Math.max(1f, minZoom), maxZoom), minZoom, maxZoom);
    }

    /** What ProcessCameraProvider has bound to this camera now. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setBinding(List<UseCase> boundUseCases, int boundExtensionMode, boolean boundActive) {
        useCases = Collections.unmodifiableList(new ArrayList<>(boundUseCases));
        extensionMode = boundExtensionMode;
        active = boundActive && !boundUseCases.isEmpty();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public synchronized boolean isExtensionAvailable(int mode) {
        return extensions.contains(mode);
    }

    /** The next queued picture, or null. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public synchronized byte[] pollPicture() {
        return pictures.poll();
    }

    // LiveData values change on the main thread.
    private static <T> void setOnMainThread(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }

    /** A frame as sent to sendFrame. */
    public static final class Frame {
        public final int width;
        public final int height;
        public final byte[] nv21;

        Frame(int width, int height, byte[] nv21) {
            this.width = width;
            this.height = height;
            this.nv21 = nv21;
        }
    }

    private final class Info extends CameraInfo {
        Info(int lensFacing, int sensorOrientation) {
            super(lensFacing, sensorOrientation);
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torchState;
        }
    }

    private final class Control implements CameraControl {
        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            List<MeteringPoint> points = new ArrayList<>(action.getMeteringPointsAf());
            points.addAll(action.getMeteringPointsAe());
            boolean onSensor = false;
            for (MeteringPoint point : points) {
                onSensor |= point.getX() >= 0f && point.getX() <= 1f && point.getY() >= 0f && point.getY() <= 1f;
            }
            // Once any AF or AE point lies in the normalized range, the future completes at once
            // with the outcome set by setFocusResult, whatever the scene; CameraX's future
            // completes only after the camera has actually finished focusing and metering.
            if (!onSensor) {
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("No metering point lies on the sensor"));
            }
            synchronized (CameraDeviceStandIn.this) {
                focusAction = action;
                return Futures.immediateFuture(FocusMeteringResult.create(focusResult));
            }
        }

        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            synchronized (CameraDeviceStandIn.this) {
                focusAction = null;
            }
            return Futures.immediateVoidFuture();
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            synchronized (CameraDeviceStandIn.this) {
                if (!flashAvailable) {
                    return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
                }
            }
            setOnMainThread(torchState, torch ? TorchState.ON : TorchState.OFF);
            return Futures.immediateVoidFuture();
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            Zoom zoom;
            synchronized (CameraDeviceStandIn.this) {
                if (!(ratio >= minZoom && ratio <= maxZoom)) {
                    return Futures.immediateFailedFuture(new IllegalArgumentException(
                            "Zoom ratio " + ratio + " is not within [" + minZoom + ", " + maxZoom + "]"));
                }
                zoom = new Zoom(ratio, minZoom, maxZoom);
            }
            // The zoom state changes and the future completes immediately, while CameraX completes
            // setZoomRatio's future only after the new ratio has taken effect on the camera.
            setOnMainThread(zoomState, zoom);
            return Futures.immediateVoidFuture();
        }
    }

    private static final class Zoom implements ZoomState {
        private final float ratio;
        private final float min;
        private final float max;

        Zoom(float ratio, float min, float max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }

        @Override
        public float getMinZoomRatio() {
            return min;
        }

        @Override
        public float getMaxZoomRatio() {
            return max;
        }
    }
}
