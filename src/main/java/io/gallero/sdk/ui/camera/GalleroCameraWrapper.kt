/*
 * Exposes a camera view as a FrameLayout by passing each call to galleroCameraView, and lets
 * finder attributes be handled by a FinderViewAttributeHandlerImpl built from the same context and
 * attrs. The camera's start, stop and destroy steps go through customCameraLifecycleOwner:
 * onResume, onPause and onCloseCamera call it, and detaching from the window calls onCloseCamera.
 * After setLifecycleOwner, that owner is null, so these steps do nothing. They still run the
 * view-set check first.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl

/**
 * Abstract view that forwards every IGalleroCameraView call to galleroCameraView. Most members
 * throw IllegalStateException while that view is unset.
 */
abstract class GalleroCameraWrapper(context: Context, val attrs: AttributeSet) : FrameLayout(context, attrs),
    IGalleroCameraView, FinderViewAttributeHandler by FinderViewAttributeHandlerImpl(context, attrs) {

    /**
     * This is the target of every forwarded call. While it is null, the checked members throw, but
     * delayAfterFocusCompleteMs falls back to 0 and getAttachedFrameHandler returns null.
     */
    var galleroCameraView: IGalleroCameraView? = null

    /**
     * Created eagerly, so onResume, onPause and onCloseCamera work without any setup besides
     * assigning galleroCameraView.
     */
    var customCameraLifecycleOwner: CustomCameraLifecycleOwner? =
        CustomCameraLifecycleOwner()
    /**
     * Starts as null and is set only by setLifecycleOwner among the members shown.
     */
    var externalLifecycleOwner: LifecycleOwner? = null

    /**
     * Callers still use ?. after this check because a mutable member property is not smart-cast to
     * non-null by check.
     */
    private fun ensureCameraViewSet() {
        check(galleroCameraView != null) { "CameraView is not set" }
    }

    /**
     * Closes the camera before the base detach runs, so detaching also requires galleroCameraView
     * to be set.
     */
    override fun onDetachedFromWindow() {
        // When an external owner has replaced the default one, only the check runs here and no
        // camera is destroyed.
        onCloseCamera()
        super.onDetachedFromWindow()
    }

    /**
     * Unlike the other members, this property skips the check. Reading yields 0 and writing is
     * silently dropped while no view is set.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs ?: 0
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }

    /**
     * This is also unchecked. It returns null both when no view is set and when the view has no
     * handler of that class.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? =
        galleroCameraView?.getAttachedFrameHandler(clazz)

    override fun addFrameHandler(frameHandler: FrameHandler) {
        ensureCameraViewSet()
        galleroCameraView?.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        ensureCameraViewSet()
        galleroCameraView?.removeFrameHandler(frameHandler)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        ensureCameraViewSet()
        galleroCameraView?.setPreviewMode(mode)
    }

    /**
     * This overload is passed straight through. It is not mapped here to the two-argument form.
     */
    override fun takePicture(acquireFocus: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.takePicture(acquireFocus)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.takePicture(acquireFocus, isCapturedAutomatically)
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removePictureCallback(pictureCallback)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        ensureCameraViewSet()
        galleroCameraView?.setCaptureCallback(captureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        ensureCameraViewSet()
        galleroCameraView?.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addCameraStateCallback(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removeCameraStateCallback(cameraStateCallback)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.addTakePictureCallback(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraViewSet()
        galleroCameraView?.removeTakePictureCallback(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    override fun autoFocus() {
        ensureCameraViewSet()
        galleroCameraView?.autoFocus()
    }

    override fun continuousFocus() {
        ensureCameraViewSet()
        galleroCameraView?.continuousFocus()
    }

    override fun useFlash(useFlash: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.useFlash(useFlash)
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockToLandscape(lockPicture)
    }

    override fun unlockOrientation() {
        ensureCameraViewSet()
        galleroCameraView?.unlockOrientation()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.usePinchToZoom(usePinchToZoom)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        ensureCameraViewSet()
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange) {
        ensureCameraViewSet()
        galleroCameraView?.setPhysicalZoomRange(zoomRange)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        ensureCameraViewSet()
        galleroCameraView?.setCameraModule(cameraModule)
    }

    /**
     * The check runs first, so an unset view throws instead of reporting false.
     */
    override val isFlashEnabled: Boolean
        get() {
            ensureCameraViewSet()
            return galleroCameraView?.isFlashEnabled ?: false
        }

    override fun setShutterSound(value: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setShutterSound(value)
    }

    override fun stopPreview() {
        ensureCameraViewSet()
        galleroCameraView?.stopPreview()
    }

    override fun restartPreview() {
        ensureCameraViewSet()
        galleroCameraView?.restartPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.lockMinFocusDistance(lock)
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setForceMaxSnappingSize(enabled)
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setForceMaxSnappingQuality(enabled)
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        ensureCameraViewSet()
        galleroCameraView?.setSnappingAutoAdjustment(enabled)
    }

    override fun startPreview() {
        ensureCameraViewSet()
        galleroCameraView?.startPreview()
    }

    /**
     * The check is required even though only the lifecycle owner is used. With a null owner, this
     * is a check and nothing more.
     */
    fun onResume() {
        ensureCameraViewSet()
        customCameraLifecycleOwner?.startCamera()
    }

    /**
     * This is the counterpart of onResume. It stops the camera through the default owner but does
     * not destroy it.
     */
    fun onPause() {
        ensureCameraViewSet()
        customCameraLifecycleOwner?.stopCamera()
    }

    /**
     * This is also reached from onDetachedFromWindow, so it runs on every detach, not only when
     * called directly.
     */
    fun onCloseCamera() {
        ensureCameraViewSet()
        customCameraLifecycleOwner?.destroyCamera()
    }

    /**
     * The default owner is dropped without calling destroyCamera, so a camera it already started
     * is not closed by this call. Afterwards, onResume, onPause and onCloseCamera leave the camera
     * untouched until customCameraLifecycleOwner is assigned again.
     */
    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        customCameraLifecycleOwner = null
        externalLifecycleOwner = lifecycleOwner
    }
}
