/*
 * Supplies a CameraX configuration that keeps Camera2 defaults and swaps in a different device
 * surface manager for one specific handheld.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.os.Build
import androidx.camera.camera2.Camera2Config
import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager
import androidx.camera.camera2.internal.ScanbotCamera2DeviceSurfaceManager
import androidx.camera.core.CameraXConfig

interface GalleroCameraXConfigProvider : CameraXConfig.Provider {
    @SuppressLint("RestrictedApi")
    override fun getCameraXConfig(): CameraXConfig {
        // Only the surface manager provider is overridden. CameraX calls the lambda with its own
        // context, camera manager and available camera IDs.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setDeviceSurfaceManagerProvider { context, cameraManager, availableCameraIds ->
                // The custom surface manager is used only for the Mitac Kiron RC9855W handhelds,
                // all other devices use the default implementation
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                    && Build.MANUFACTURER == "Mitac_International_Corp"
                    && Build.MODEL == "Kiron RC9855W"
                ) {
                    // All three conditions must hold: API level 23 or lower, plus the exact
                    // manufacturer and model strings.
                    ScanbotCamera2DeviceSurfaceManager(context, cameraManager, availableCameraIds)
                } else {
                    Camera2DeviceSurfaceManager(context, cameraManager, availableCameraIds)
                }
            }.build()
    }
}
