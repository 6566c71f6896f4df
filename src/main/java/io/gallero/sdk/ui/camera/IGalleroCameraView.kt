/*
 * Gives callers one set of operations whatever engine sits underneath. Callers register callbacks
 * for frames, pictures, capture, camera opening, state and cancellation, then drive capture,
 * focus, flash, orientation, zoom and preview through the same calls. Most callbacks come in add
 * and remove pairs; the capture callback and the camera open callback are set instead.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

/**
 * What both camera views, and the container that holds one of them, offer.
 */
interface IGalleroCameraView {
    /**
     * Pause between focus completion and the shot, in milliseconds.
     */
    var delayAfterFocusCompleteMs: Long

    val isFlashEnabled: Boolean

    /**
     * The class parameter lets the handler come back typed, without a cast; the result is null
     * when no handler of that class is attached.
     */
    fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T?

    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    fun setPreviewMode(mode: CameraPreviewMode)

    fun takePicture(acquireFocus: Boolean)

    /**
     * isCapturedAutomatically is passed on into the picture's CaptureInfo.
     */
    fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)

    fun addPictureCallback(pictureCallback: BasePictureCallback)

    fun removePictureCallback(pictureCallback: BasePictureCallback)

    /**
     * Takes null, unlike the add methods.
     */
    fun setCaptureCallback(captureCallback: CaptureCallback?)

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)

    fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)

    fun autoFocus()

    fun continuousFocus()

    fun useFlash(useFlash: Boolean)

    /**
     * With lockPicture the picture orientation stays fixed as well; without it, pictures still
     * follow the way the device is held.
     */
    fun lockToPortrait(lockPicture: Boolean)

    fun lockToLandscape(lockPicture: Boolean)

    fun unlockOrientation()

    fun usePinchToZoom(usePinchToZoom: Boolean)

    fun setPhysicalZoom(zoomRatio: Float)

    fun setPhysicalZoomRange(zoomRange: ZoomRange)

    fun setCameraModule(cameraModule: CameraModule)

    fun setShutterSound(value: Boolean)

    fun startPreview()

    fun stopPreview()

    fun restartPreview()

    fun lockMinFocusDistance(lock: Boolean)

    fun setForceMaxSnappingSize(enabled: Boolean)

    fun setForceMaxSnappingQuality(enabled: Boolean)

    fun setSnappingAutoAdjustment(enabled: Boolean)
}
