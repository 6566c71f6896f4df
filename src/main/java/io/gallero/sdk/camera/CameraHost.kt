/*
 * Configures a legacy android.hardware.Camera session through the base host class c, and hands
 * each captured picture to registered callbacks. The base class queries the overrides below for
 * preview format, preview and picture sizes, camera facing, full-bleed mode and recording hint.
 * The public fields and setters change those answers, so they must be set before the base class
 * asks. When a picture arrives, saveImage passes its bytes, orientation, current finder points and
 * auto-capture flag to each callback in the set. It does so under the same lock that guards adding
 * and removing callbacks.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PointF
import android.hardware.Camera
import com.commonsware.cwac.camera.c
import com.commonsware.cwac.camera.CameraHost as BaseCameraHost
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.scanbotsdkcamera.PictureTransaction
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils

@Suppress("deprecation")
class CameraHost(context: Context) : c(context) {

    companion object {
        @JvmStatic
        private fun emptyShutter() {}
    }

    /**
     * mutableSetOf is insertion-ordered, so callbacks run in the order they were added, and a
     * callback already present is not added again; every access synchronizes on this set.
     */
    private val pictureCallbacks = mutableSetOf<BasePictureCallback>()
    private val logger: Logger = LoggerProvider.getLogger()
    /**
     * When these are null, sizes are computed from the camera parameters on each query; when set,
     * they are returned as they are, without checking them against the supported sizes.
     */
    private var defaultPictureSize: Camera.Size? = null
    private var defaultPreviewSize: Camera.Size? = null
    /**
     * JvmField exposes these as plain Java fields with no generated getter or setter.
     */
    @JvmField
    var autoFocusSoundEnabled = true
    @JvmField
    var shutterSoundEnabled = true
    @JvmField
    var capturedAutomatically = false
    @JvmField
    var shutterCallback: Camera.ShutterCallback = Camera.ShutterCallback { emptyShutter() }
    @JvmField
    var finderRectF = emptyList<PointF>()
    var cameraModule = CameraModule.BACK
    var previewMode = CameraPreviewMode.FILL_IN

    override fun adjustPreviewParameters(parameters: Camera.Parameters): Camera.Parameters {
        logger.logMethod()
        super.adjustPreviewParameters(parameters)
        // Set after super, so NV21 replaces any format the base class chose, and preview frames
        // arrive in NV21 layout.
        parameters.previewFormat = ImageFormat.NV21
        return parameters
    }

    override fun getPreviewSize(displayOrientation: Int, width: Int, height: Int, parameters: Camera.Parameters): Camera.Size {
        logger.logMethod()
        // A preset defaultPreviewSize bypasses findPreviewSize, so the aspect-ratio match and the
        // exception for missing sizes only apply while it is null.
        return defaultPreviewSize ?: findPreviewSize(displayOrientation, width, height, parameters)
    }

    fun setShutterCallback(shutterCallback: Camera.ShutterCallback) {
        this.shutterCallback = shutterCallback
    }

    override fun getShutterCallback(): Camera.ShutterCallback? = shutterCallback

    override fun getPictureSize(xact: PictureTransaction?, parameters: Camera.Parameters): Camera.Size {
        logger.logMethod()
        return defaultPictureSize ?: Utils.getLargestPictureSize(parameters)
    }

    /**
     * Full bleed is used only in FILL_IN mode; every other mode returns false.
     */
    override fun useFullBleedPreview() = previewMode == CameraPreviewMode.FILL_IN

    override fun useFrontFacingCamera() = cameraModule == CameraModule.FRONT

    override fun getRecordingHint() = BaseCameraHost.RecordingHint.STILL_ONLY

    override fun saveImage(xact: PictureTransaction, image: ByteArray, imageOrientation: Int) {
        logger.logMethod()
        // Callbacks run while the lock is held, so add or remove calls from other threads wait
        // until delivery ends. A callback must not add or remove callbacks on this host from
        // inside this call, because changing the set mid-iteration throws
        // ConcurrentModificationException.
        synchronized(pictureCallbacks) {
            for (pictureCallback in pictureCallbacks) {
                pictureCallback.onPictureTakenInternal(image, imageOrientation, finderRectF, capturedAutomatically)
            }
        }
    }

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        // With the sound disabled, the base class's autofocus handling is skipped entirely.
        if (autoFocusSoundEnabled) {
            super.onAutoFocus(success, camera)
        }
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) {
            pictureCallbacks.add(pictureCallback)
        }
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        synchronized(pictureCallbacks) {
            pictureCallbacks.remove(pictureCallback)
        }
    }

    fun setDefaultPictureSize(defaultPictureSize: Camera.Size?) {
        this.defaultPictureSize = defaultPictureSize
    }

    fun setDefaultPreviewSize(defaultPreviewSize: Camera.Size?) {
        this.defaultPreviewSize = defaultPreviewSize
    }

    fun setAutoFocusSound(autoFocusSoundEnabled: Boolean) {
        this.autoFocusSoundEnabled = autoFocusSoundEnabled
    }

    fun setShutterSound(shutterSoundEnabled: Boolean) {
        this.shutterSoundEnabled = shutterSoundEnabled
    }

    fun setCurrentFinderRectF(currentFinderRectF: List<PointF>) {
        finderRectF = currentFinderRectF
    }

    fun setIsCapturedAutomatically(isCapturedAutomatically: Boolean) {
        capturedAutomatically = isCapturedAutomatically
    }

    private fun findPreviewSize(displayOrientation: Int, width: Int, height: Int, parameters: Camera.Parameters): Camera.Size {
        logger.logMethod()
        val largestPictureSize = Utils.getLargestPictureSize(parameters)
        val sizes = parameters.supportedPreviewSizes
        // The ratio is computed in Double: a 4000x3000 picture size gives 4000.0 / 3000 = 1.333,
        // whereas integer division would give 1.
        if (sizes != null && sizes.isNotEmpty()) {
            return Utils.getLargestSizeWithAspectRatioMatch(sizes, largestPictureSize.width.toDouble() / largestPictureSize.height)
        }
        // Reached when the camera reports no preview sizes, either null or empty; the exception
        // propagates out of getPreviewSize.
        throw CameraParametersException("Could not get a list of camera preview sizes. Camera parameters are invalid.")
    }
}
