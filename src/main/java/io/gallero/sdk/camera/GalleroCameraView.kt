/*
 * A FrameLayout that wraps a CameraView built on the old android.hardware.Camera API, adds a
 * SnapFlashView overlay above it, and delegates the IGalleroCameraView contract to that camera
 * view. onResume and onPause drive the wrapped view's lifecycle, and the running flag, set only
 * when the silent licence check passes, gates preview, focus and flash calls. Capture uses a small
 * state machine: takePicture either shoots at once or sets PENDING_SHOOT and requests autofocus.
 * AutofocusListener then shoots or reports a cancellation after delayAfterFocusCompleteMs, and the
 * internal picture callback returns the state to IDLE. Options this camera view cannot apply only
 * log an error.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.PointF
import android.hardware.Camera
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

import io.gallero.sap.SdkFeature
import io.gallero.sdk.scanbotsdkcamera.PictureTransaction
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.camera.IGalleroCameraView
import io.gallero.sdk.ui.camera.UiZoomDelegate
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils
import io.gallero.sdk.util.thread.ExecutionUtils

// CameraView using the old Android Camera API
class GalleroCameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IGalleroCameraView, UiZoomDelegate, FinderViewAttributeHandler by FinderViewAttributeHandlerImpl(context, attrs) {
    private lateinit var cameraView: CameraView
    private lateinit var cameraHost: CameraHost
    /**
     * True only between onResume and onPause when the silent licence check succeeded. While false,
     * preview, flash and focus calls return early, and takePicture stops after cancelling a busy
     * capture.
     */
    private var running: Boolean = false
    /**
     * Whether cameraView was resumed. It is resumed, and opens the camera, even when running stays
     * false for want of a licence, so onPause follows this flag rather than running.
     */
    private var cameraResumed: Boolean = false
    /**
     * Capture progress: IDLE with nothing pending, PENDING_SHOOT while waiting for autofocus,
     * SHOOTING once the transaction has been handed to cameraView.
     */
    private var state: State = State.IDLE
    /**
     * Sets, so registering the same callback twice keeps a single entry and notifies it once.
     */
    private val cameraStateCallbacks = mutableSetOf<CameraStateCallback>()
    private val takePictureCallbacks = mutableSetOf<CameraTakePictureCallback>()
    private lateinit var snapAnimationView: SnapFlashView
    private val logger: Logger = LoggerProvider.getLogger()

    /**
     * Milliseconds AutofocusListener waits after focus completes before it shoots or cancels. The
     * value is read at each completion, so a change applies to the next capture.
     */
    override var delayAfterFocusCompleteMs: Long = 20L

    init {
        initialize(context)
    }

    constructor(context: Context) : this(context, null)

    private fun initialize(context: Context) {
        // The result of this check is not used here, so the children below are created whatever
        // the licence status is.
        SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)

        snapAnimationView = SnapFlashView(context)
        cameraView = CameraView(context)
        cameraHost = CameraHost(context)
        cameraView.setCameraHost(cameraHost)
        cameraView.setAutofocusCallback(AutofocusListener(this))

        // The camera view goes in at index 0 so the flash overlay at index 1 draws over it.
        // onLayout skips CameraView children and aligns the rest with the camera view's inner
        // content.
        addView(cameraView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER })
        addView(snapAnimationView, 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Bridges the picture callbacks to the single captureCallback set by setCaptureCallback().
        // It stays registered for the view's lifetime, and ends the capture once its picture is in.
        addPictureCallback(object : BasePictureCallback() {
            // Runs for every picture cameraView delivers. Resetting to IDLE means the next
            // takePicture is not treated as interrupting a busy capture.
            override fun onPictureTakenInternal(image: ByteArray, imageOrientation: Int, finderRect: List<PointF>, isCapturedAutomatically: Boolean) {
                state = State.IDLE
                captureCallback?.onImageCaptured()
            }
        })

        cameraView.setCaptureCallback(object : CaptureCallback {
            override fun onImageCaptured() {
                // post moves the flash animation onto the UI thread, whichever thread reports the
                // capture.
                post {
                    snapAnimationView.playSelf()
                }
            }
        })
    }

    private fun notifyCameraResumed() {
        cameraStateCallbacks.forEach { callback ->
            callback.onResume()
        }
    }

    private fun notifyCameraPaused() {
        cameraStateCallbacks.forEach { callback ->
            callback.onPause()
        }
    }

    private fun notifyTakePictureCancelled() {
        takePictureCallbacks.forEach { callback ->
            callback.onTakePictureCancelled()
        }
    }

    /**
     * Sets SHOOTING before the hand-off and copies the current flash mode into the transaction
     * when parameters are available. If parameters are null, the transaction keeps its own flash
     * default. An IllegalStateException from either step rolls state back to IDLE and reports a
     * cancellation.
     */
    private fun shoot() {
        state = State.SHOOTING
        try {
            val parameters = cameraView.cameraParameters
            val pictureTransaction = PictureTransaction(cameraHost).apply {
                lockFocus = false
                isShutterEnabled = true
                isFastCapture = true
                parameters?.let { flashMode = it.flashMode }
            }

            cameraView.takePicture(pictureTransaction)
        } catch (e: IllegalStateException) {
            state = State.IDLE
            notifyTakePictureCancelled()
        }
    }

    // View.onLayout()
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        logger.logMethod()
        super.onLayout(changed, left, top, right, bottom)

        // The overlays are sized to the camera view's first inner child, not to this layout. Until
        // that child exists they keep the default layout from super.onLayout.
        val firstChildView = cameraView.getChildAt(0) ?: return

        // Example: for an inner child of 1080x1440 at top 240, each overlay is measured with
        // AT_MOST 1080x1440 and laid out at (0, 240, 1080, 1680).
        val matchParentDimenWidth: Int = View.MeasureSpec.makeMeasureSpec(firstChildView.width, View.MeasureSpec.AT_MOST)
        val matchParentDimenHeight: Int = View.MeasureSpec.makeMeasureSpec(firstChildView.height, View.MeasureSpec.AT_MOST)

        for (index in 1 until childCount) {
            val childView = getChildAt(index)

            if (childView !is CameraView) {
                childView.measure(matchParentDimenWidth, matchParentDimenHeight)
                childView.layout(firstChildView.left, firstChildView.top, firstChildView.right, firstChildView.bottom)
            }
        }
    }

    fun getPreviewBuffer(): PreviewBuffer {
        return cameraView.getPreviewBuffer()
    }

    fun onResume() {
        ExecutionUtils.ensureMainThread()
        logger.logMethod()

        // A second call while running does nothing. If the licence check failed, running stays
        // false, so a later call resumes cameraView and notifies callbacks again.
        if (running) return

        running = SapSingleton.getInstance().checkLicenseStatusSilently(SdkFeature.NoSdkFeature)
        state = State.IDLE
        // The finder view id is handed over before cameraView.onResume, so the resumed view
        // already has it.
        cameraView.setFinderViewId(finderViewId)
        cameraResumed = true
        cameraView.onResume()
        notifyCameraResumed()
    }

    fun onPause() {
        ExecutionUtils.ensureMainThread()
        logger.logMethod()

        // Keyed on cameraResumed rather than running, so a view resumed without a licence is still
        // paused. Resetting state means a focus completion arriving later is reported as a
        // cancellation instead of a shot.
        if (!cameraResumed) return

        cameraResumed = false
        running = false
        state = State.IDLE
        cameraView.onPause()
        notifyCameraPaused()
    }

    /**
     * Shares the view's monitor with stopPreview and takePicture. Resetting state turns a capture
     * waiting on autofocus into a cancellation when focus completes.
     */
    @Synchronized
    override fun startPreview() {
        logger.logMethod()
        if (!running) return
        state = State.IDLE
        cameraView.startPreview()
    }

    @Synchronized
    override fun stopPreview() {
        logger.logMethod()
        if (!running) return
        state = State.IDLE
        cameraView.stopPreview()
    }

    /**
     * Both steps are gated on running, so this does nothing before onResume.
     */
    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        logger.e("GalleroCameraView", "Camera 1 API doesn't support min focus distance lock!")
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        logger.e("GalleroCameraView", "Camera 1 API doesn't support forced max snapping size")
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        logger.e("GalleroCameraView", "Camera 1 API doesn't support forced max snapping quality")
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        logger.e("GalleroCameraView", "Camera 1 API doesn't support snapping auto adjustment")
    }

    // Capture a photo. The result is delivered via addPictureCallback() or setCaptureCallback().
    override fun takePicture(acquireFocus: Boolean) {
        takePicture(acquireFocus, false)
    }

    // Capture a photo. The result is delivered via addPictureCallback() or setCaptureCallback().
    @Synchronized
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()

        // The automatic flag is stored on the host before the licence check, so a call refused for
        // licence reasons still updates it.
        cameraHost.setIsCapturedAutomatically(isCapturedAutomatically)

        if (!SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)) {
            return
        }

        // Example: with state PENDING_SHOOT, a second call notifies a cancellation and resets to
        // IDLE. It then starts the new capture if running, or returns if not.
        if (state != State.IDLE) {
            // Cancel (interrupt, ignore) last takePicture command if it is in progress:
            state = State.IDLE
            notifyTakePictureCancelled()

            // Check if camera is still running:
            if (!running) return
        }

        if (acquireFocus) {
            // If autoFocus returns early because running is false, state stays PENDING_SHOOT until
            // onResume, onPause, a preview call or the next takePicture resets it.
            state = State.PENDING_SHOOT // wait until the autofocus has completed
            autoFocus()
        } else {
            shoot() // call shoot immediately
        }
    }

    // Control flash.
    override fun useFlash(useFlash: Boolean) {
        logger.logMethod()
        if (!running) return

        if (Utils.isFlashSupported(cameraView.cameraParameters)) {
            // Torch keeps the light on continuously rather than firing at capture. isFlashEnabled
            // reads the same mode back.
            val targetMode = if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cameraView.setFlashMode(targetMode)
        }
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        cameraView.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    // Requests to perform an autofocus.
    override fun autoFocus() {
        logger.logMethod()
        if (!running) {
            return
        }

        cameraView.autoFocus()
    }

    override fun continuousFocus() {
        logger.logMethod()
        if (!running) {
            return
        }

        cameraView.continuousFocus()
    }

    // Add a picture callback.
    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        cameraView.addPictureCallback(pictureCallback)
    }

    // Remove a picture callback.
    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        cameraView.removePictureCallback(pictureCallback)
    }

    // Attach a CameraStateCallback, notified when the camera is resumed or paused.
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        // The new callback is told the current state at once, judged by running. A view resumed
        // without a licence therefore reports onPause.
        if (running) {
            cameraStateCallback.onResume()
        } else {
            cameraStateCallback.onPause()
        }
        cameraStateCallbacks.add(cameraStateCallback)
    }

    /**
     * Only one capture callback is held. Passing null clears it. The bridge in initialize invokes
     * it after each picture.
     */
    private var captureCallback: CaptureCallback? = null
    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    // Remove a CameraStateCallback.
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        cameraStateCallbacks.remove(cameraStateCallback)
    }

    // Add a CameraTakePictureCallback.
    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    // Remove a CameraTakePictureCallback.
    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    // Attach a CameraOpenCallback.
    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        logger.logMethod()
        cameraView.setCameraOpenCallback(cameraOpenCallback)
    }

    fun getSupportedPictureSizes(): List<Camera.Size> {
        logger.logMethod()
        // An empty list is returned when parameters are not available or report no sizes.
        val parameters = cameraView.cameraParameters ?: return listOf()
        return parameters.supportedPictureSizes ?: listOf()
    }

    fun getSupportedPreviewSizes(): List<Camera.Size> {
        logger.logMethod()
        val parameters = cameraView.cameraParameters ?: return listOf()
        return parameters.supportedPreviewSizes ?: listOf()
    }

    fun setPictureSize(pictureSize: Camera.Size) {
        logger.logMethod()
        // The size is stored on both the host and the view, so each one that chooses sizes sees
        // the same value.
        cameraHost.setDefaultPictureSize(pictureSize)
        cameraView.setDefaultPictureSize(pictureSize)
    }

    fun setPreviewSize(previewSize: Camera.Size) {
        logger.logMethod()
        cameraHost.setDefaultPreviewSize(previewSize)
        cameraView.setDefaultPreviewSize(previewSize)
    }

    fun setAutoFocusSound(enabled: Boolean) {
        logger.logMethod()
        cameraHost.setAutoFocusSound(enabled)
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun setShutterSound(enabled: Boolean) {
        logger.logMethod()
        cameraHost.setShutterSound(enabled)
        cameraView.setShutterSound(enabled)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        logger.logMethod()
        cameraHost.previewMode = mode
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        logger.logMethod()
        cameraView.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        logger.logMethod()
        cameraView.lockToLandscape(lockPicture)
    }

    override fun unlockOrientation() {
        logger.logMethod()
        cameraView.unlockOrientation()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        logger.logMethod()
        cameraView.usePinchToZoom(usePinchToZoom);
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange) {
        logger.e("GalleroCameraView", "Camera 1 API doesn't support physical zoom range!")
    }

    override fun setUiZoomLevel(zoomLevel: Float) {
        // The UI level is passed through unchanged as the absolute zoom value, with no mapping.
        setPhysicalZoom(zoomLevel)
    }

    override fun setPhysicalZoom(zoomLevel: Float) {
        logger.logMethod()
        cameraView.setAbsoluteZoomValue(zoomLevel)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        logger.logMethod()
        cameraView.setCameraModule(cameraModule)
    }

    override val isFlashEnabled: Boolean get() {
        // True only for torch mode, matching what useFlash sets.
        return cameraView.flashMode == Camera.Parameters.FLASH_MODE_TORCH
    }

    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        // Frame handlers live on the preview buffer, so each of these calls goes straight to
        // cameraView's buffer.
        return cameraView.getPreviewBuffer().getAttachedFrameHandler(clazz)
    }

    override fun addFrameHandler(frameHandler: FrameHandler) {
        cameraView.getPreviewBuffer().addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        cameraView.getPreviewBuffer().removeFrameHandler(frameHandler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cancels the flash animation so it does not keep running after the view leaves the
        // window.
        snapAnimationView.cancel()
    }

    /**
     * Holds the owner view so focus completion can drive its capture state. Every completion not
     * tied to a pending shot, such as a plain autoFocus() with no capture waiting, also resets to
     * IDLE and reports a cancellation.
     */
    private class AutofocusListener(private val owner: GalleroCameraView) : CameraView.AutofocusCallback {
        override fun onAutoFocusCompleted() {
            owner.logger.logMethod()
            owner.postDelayed({
                owner.run {
                    if (state == State.PENDING_SHOOT) {
                        shoot()
                    } else {
                        state = State.IDLE
                        notifyTakePictureCancelled()
                    }
                }
            }, owner.delayAfterFocusCompleteMs)
        }
    }

    /**
     * Only takePicture moves the state out of IDLE. shoot moves PENDING_SHOOT to SHOOTING, and the
     * picture callback, an error, onResume, onPause or a preview call return it to IDLE.
     */
    private enum class State {
        IDLE,
        PENDING_SHOOT,
        SHOOTING
    }
}
