// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.extensions.ExtensionMode;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds use cases to a camera for as long as a lifecycle allows: they are active while the
 * owner is at least STARTED and are unbound when it is destroyed. The stand-in keeps one binding
 * (one owner, one camera) at a time.
 */
public final class ProcessCameraProvider {
    @Nullable
    private static ProcessCameraProvider instance;

    private final Context context;
    private final CameraManager cameraManager;
    private final CameraDeviceSurfaceManager surfaceManager;
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> onLifecycleEvent(event);
    private final List<UseCase> useCases = new ArrayList<>();
    @Nullable
    private LifecycleOwner owner;
    @Nullable
    private CameraDeviceStandIn device;
    private int extensionMode = ExtensionMode.NONE;

    private ProcessCameraProvider(Context context) throws CameraAccessException {
        this.context = context;
        cameraManager = context.getSystemService(CameraManager.class);
        CameraXConfig config = context instanceof CameraXConfig.Provider
                ? ((CameraXConfig.Provider) context).getCameraXConfig()
                : Camera2Config.defaultConfig();
        CameraDeviceSurfaceManager.Provider provider = config.getDeviceSurfaceManagerProvider();
        if (provider == null) {
            throw new IllegalStateException("CameraXConfig has no device surface manager provider");
        }
        Set<String> cameraIds = new LinkedHashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
        surfaceManager = provider.newInstance(context, cameraManager, cameraIds);
    }

    /**
     * The provider of the application, as an already completed future. Its CameraXConfig comes
     * from the Application when that is a CameraXConfig.Provider, else Camera2Config.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (ProcessCameraProvider.class) {
            if (instance == null || instance.context != application) {
                try {
                    instance = new ProcessCameraProvider(application);
                } catch (CameraAccessException | RuntimeException e) {
                    return Futures.immediateFailedFuture(e);
                }
            }
            return Futures.immediateFuture(instance);
        }
    }

    /**
     * Binds the use cases to the camera the selector picks. Throws IllegalArgumentException when
     * no camera matches, IllegalStateException when the lifecycle is destroyed or another owner
     * or camera is bound.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCasesToBind) {
        // Unlike CameraX, which throws IllegalStateException when this, unbind or unbindAll run
        // off the main thread, nothing here checks the calling thread.
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalStateException("Cannot bind to a destroyed lifecycle");
        }
        String cameraId = findCameraId(cameraSelector);
        if (cameraId == null) {
            throw new IllegalArgumentException("No camera matches the selector");
        }
        CameraDeviceStandIn camera = CameraDeviceStandIn.forCamera(cameraId);
        int mode = cameraSelector.getExtensionMode();
        // Here a second owner, camera or extension mode is refused outright while anything is
        // bound, whereas CameraX keeps a separate binding for each owner and camera and lets
        // another owner bind different use cases.
        if (!useCases.isEmpty() && (owner != lifecycleOwner || device != camera || extensionMode != mode)) {
            throw new IllegalStateException("Use cases are bound to another lifecycle or camera; unbind them first");
        }
        camera.open(characteristics(cameraId));

        List<UseCase> added = new ArrayList<>();
        for (UseCase useCase : useCasesToBind) {
            if (useCase != null && !useCases.contains(useCase) && !added.contains(useCase)) {
                added.add(useCase);
            }
        }
        if (useCases.isEmpty() && !added.isEmpty()) {
            owner = lifecycleOwner;
            device = camera;
            extensionMode = mode;
        }
        for (UseCase useCase : added) {
            Size resolution = surfaceManager.getSuggestedResolution(cameraId, useCase.getCurrentConfig());
            useCase.onBind(camera, resolution);
            useCases.add(useCase);
        }
        if (!added.isEmpty() && useCases.size() == added.size()) {
            // First use cases of this binding: follow the lifecycle (this replays its events).
            lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        }
        refresh();
        return camera;
    }

    public synchronized boolean isBound(UseCase useCase) {
        return useCases.contains(useCase);
    }

    public synchronized void unbind(UseCase... useCasesToUnbind) {
        for (UseCase useCase : useCasesToUnbind) {
            if (useCase != null && useCases.remove(useCase)) {
                useCase.onUnbind();
            }
        }
        if (useCases.isEmpty()) {
            release();
        } else {
            refresh();
        }
    }

    public synchronized void unbindAll() {
        unbind(useCases.toArray(new UseCase[0]));
    }

    /** The first camera whose lens facing the selector accepts, or null. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public String findCameraId(CameraSelector cameraSelector) {
        Integer lensFacing = cameraSelector.getLensFacing();
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                Integer facing = characteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null || lensFacing.equals(facing)) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException("Cannot list cameras", e);
        }
        return null;
    }

    private CameraCharacteristics characteristics(String cameraId) {
        try {
            return cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new IllegalStateException("Cannot read camera " + cameraId, e);
        }
    }

    private synchronized void onLifecycleEvent(Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbindAll();
        } else {
            refresh();
        }
    }

    // Use cases are active while the owner is at least STARTED.
    private void refresh() {
        boolean active = owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (device != null) {
            device.setBinding(useCases, extensionMode, active);
        }
        for (UseCase useCase : useCases) {
            useCase.setActive(active);
        }
    }

    private void release() {
        if (owner != null) {
            owner.getLifecycle().removeObserver(lifecycleObserver);
        }
        if (device != null) {
            device.setBinding(useCases, ExtensionMode.NONE, false);
        }
        owner = null;
        device = null;
        extensionMode = ExtensionMode.NONE;
    }
}
