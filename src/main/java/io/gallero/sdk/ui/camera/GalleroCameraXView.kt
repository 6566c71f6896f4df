/*
 * Hosts a CameraX preview inside a FrameLayout and binds three use cases to a lifecycle owner: a
 * preview, a JPEG still capture and a frame analysis stream. Binding starts in onAttachedToWindow:
 * a posted task resolves the ProcessCameraProvider, then bindCamera optionally wraps the selector
 * in the AUTO extension, and bindUseCasesToLifecycle builds and binds the use cases. Analysis
 * images are converted to NV21 on analyzerExecutor, handed to frameExecutor, and offered there to
 * the registered FrameHandlers together with the finder crop and the visible preview area.
 * Capture, analysis and frame work run on three single-thread executors that are shut down on
 * detach and rebuilt on attach. Many paths check isShutdown and treat a shut-down executor as a
 * sign that the view has been detached. Zoom requests, tap focus and pinch gestures all act on the
 * bound Camera, and each one is clamped to both the camera's zoom range and physicalZoomRange.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Build
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import io.gallero.sap.SdkFeature
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.IFinderView
import io.gallero.sdk.camera.SnapFlashView
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.view.unwrapLifecycleOwner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Zoom requests arriving through UiZoomDelegate go straight to setPhysicalZoom. Finder-attribute
 * handling is delegated to a FinderViewAttributeHandlerImpl built from the same context and attrs
 * as the view.
 */
class GalleroCameraXView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), IGalleroCameraView, UiZoomDelegate, FinderViewAttributeHandler by FinderViewAttributeHandlerImpl(context, attrs) {

    /**
     * Read only by applyResolution, so a change takes effect at the next bind. When it is set and
     * no explicit size was given, the largest supported size wins over the resolution tiers.
     */
    private var forceMaxSnappingSize = false
    /**
     * Chooses CAPTURE_MODE_MAXIMIZE_QUALITY over CAPTURE_MODE_MINIMIZE_LATENCY when the
     * ImageCapture is built.
     */
    private var forceMaxSnappingQuality = false
    /**
     * When set, bindCamera asks ExtensionsManager for the AUTO extension before binding, which
     * makes the bind asynchronous.
     */
    private var snappingAutoAdjustment = false
    /**
     * Filled by queryCameraSizes from the stream configuration map of the first camera that
     * matches lensFacing. It stays empty in edit mode, or when no camera matches.
     */
    var supportedPreviewSizes: Array<Size> = arrayOf()
    /**
     * ImageReader output sizes of the same camera as supportedPreviewSizes. applyResolution uses
     * them only for ImageCapture.
     */
    var supportedPictureSizes: Array<Size> = arrayOf()
    /**
     * Refreshed from the camera's zoom state each time the preview switches to STREAMING. Until
     * then it holds the placeholder range 1..1.
     */
    var supportedZoomRange: ZoomRange = ZoomRange(1.0f, 1.0f)
    /**
     * Receives the zoom ratio that is read back after each pinch step that actually changes the
     * zoom.
     */
    var pinchToZoomListener: PinchToZoomCallback? = null
    /**
     * Notified on the main thread as soon as a capture succeeds, before the JPEG is encoded and
     * handed to the picture callbacks.
     */
    private var captureCallback: CaptureCallback? = null
    /**
     * An explicitly set owner wins; otherwise the owner is unwrapped from the context on every
     * read. It gates takePicture, receives the use-case binding, and hosts the state callback
     * observers.
     */
    var lifecycleOwner: LifecycleOwner? = null
        get() = field ?: context.unwrapLifecycleOwner()

    /** When set, use this size instead of auto-detecting from supportedPreviewSizes */
    private var previewFrameSize: Size? = null
    /** When set, use this size instead of auto-detecting from supportedPreviewSizes */
    private var analyzerFrameSize: Size? = null
    /** When set, use this size instead of auto-detecting from supportedPictureSizes */
    private var pictureSize: Size? = null

    /**
     * Shared by the view and its inner classes for all debug and error logging.
     */
    private val logger: Logger = LoggerProvider.getLogger()
    /**
     * Shows a still snapshot of the preview while the preview is stopped or frozen. It fades out
     * once streaming resumes or startPreview finds the preview already bound.
     */
    private val frozenPreviewOverlay: ImageView
    /**
     * Its surfaceProvider feeds the Preview use case. Its display, size and bitmap drive binding,
     * metering and snapshots.
     */
    private val previewView: PreviewView

    // region CameraX core objects
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Null only in edit mode. queryCameraSizes, matchesLensFacing and applyCamera2FocusOptions
     * then skip their Camera2 queries.
     */
    private var cameraManager: CameraManager? = null
    /**
     * Checked by handleTouchFocus. When it is false, taps neither move the focus point nor draw
     * the indicator.
     */
    private var autoFocusOnTouch = true
    /**
     * The paint colour encodes the state of the focus indicator. White means a tap is waiting for
     * a result, green or red shows the result, and alpha 0 hides the circle.
     */
    private var focusPaint: Paint
    /**
     * While it is non-null, dispatchDraw paints a focus circle inscribed in this square.
     */
    private var focusRect: Rect? = null
    private var capturedAutomatically = false
    /**
     * Surface resolution as CameraX reported it for the current bind, kept unrotated. It is passed
     * to the metering point factory.
     */
    private var attachedPreviewSize: Size? = null
    /**
     * Rebuilt on every successful bind. While it is null, autoFocus and tap-to-focus return before
     * any metering action is started.
     */
    private var meteringPointFactory: PreviewViewMeteringPointFactory? = null
    /**
     * Atomic because the flag is read inside the touch listener as well as in setupPinchToZoom.
     */
    private val pinchToZoomEnabled = AtomicBoolean(true)
    private var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * A user limit that is applied on top of the camera's own zoom range. setPhysicalZoomRange
     * only accepts ends inside 0.2..100.
     */
    private var physicalZoomRange = ZoomRange(0.5f, 100.0f)
    /**
     * -1 is a sentinel for "no zoom requested yet". Any other value is re-applied after each bind.
     */
    private var physicalZoom = -1.0f
    private var displayId: Int = -1
    /**
     * Kept in step with cameraModule by setCameraModule. It picks the lens for CameraSelector and
     * for the Camera2 size queries.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var cameraModule = CameraModule.BACK
    /**
     * Read only while the Preview is being built. Toggling it changes the focus mode at the next
     * bind.
     */
    private val minFocusDistanceLocked = AtomicBoolean(false)
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * One analyzer instance outlives every rebind, so registered frame handlers survive a camera
     * switch or a preview restart.
     */
    private val frameAnalyzer = FrameAnalyzer()
    private var camera: Camera? = null
    /**
     * Wrappers are kept so that removeCameraStateCallback can find and unregister the lifecycle
     * observer for a given callback.
     */
    private val stateCallbackWrappers = mutableSetOf<CameraStateCallbackWrapper>()
    private val pictureCallbacks = mutableSetOf<BasePictureCallback>()
    private val takePictureCallbacks = mutableSetOf<CameraTakePictureCallback>()
    /**
     * Starts as the NULL object, so the streaming observer can call it without a null check.
     */
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL
    private var previewMode = CameraPreviewMode.FILL_IN
    private var orientationLocked = false
    private var orientationLockPicture = false
    /**
     * Pixel thresholds read once from dimension resources and copied unchanged into every Frame.
     */
    private var defaultInnerThreshold: Int
    private var defaultOuterThreshold: Int
    /**
     * Rewritten on the frame thread for each dispatched frame. Holds the normalized finder
     * corners, or an empty list when no finder is visible.
     */
    private var finderPolygonPoints: List<PointF> = emptyList()
    /**
     * Pause in milliseconds between autofocus completing and the capture request in takePicture.
     */
    override var delayAfterFocusCompleteMs: Long = 20L
    /**
     * Lazy, so the display service is looked up only when the view is first attached.
     */
    private val displayManagerLazy = lazy { context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    private val flashView: SnapFlashView
    /**
     * Each executor runs one task at a time, in submission order, on an unbounded queue. Detach
     * shuts them down; attach replaces them if they are shut down.
     */
    private var captureExecutor: ThreadPoolExecutor = createSingleThreadExecutor()
    private var analyzerExecutor: ThreadPoolExecutor = createSingleThreadExecutor()
    private var frameExecutor: ThreadPoolExecutor = createSingleThreadExecutor()
    /**
     * Keeps the target rotation of all three use cases in step with this view's display. Events
     * for other displays are ignored.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        @SuppressLint("UnsafeOptInUsageError")
        override fun onDisplayChanged(displayId: Int) {
            // display is null while the view is detached, so a rotation event in that state
            // changes nothing.
            if (display != null && displayId == display.displayId) {
                val rotation = display.rotation
                logger.d(TAG, "Rotation changed: $rotation")
                imageCapture?.targetRotation = rotation
                preview?.setTargetRotation(rotation)
                imageAnalysis?.targetRotation = rotation
            }
        }
    }
    /**
     * Null in edit mode. It starts disabled and is enabled only during a bind while the
     * orientation is locked without locking the picture.
     */
    private var orientationListener: OrientationListener? = null
    /**
     * Ensures the one-off work for entering STREAMING runs once per transition instead of on every
     * repeated STREAMING value.
     */
    private var cameraStreaming = false
    // endregion

    init {
        // Must come first, because every findViewById in this block depends on the inflated
        // layout.
        inflate(context, R.layout.gallero_camerax_view, this)
        // Starts as a white anti-aliased stroke. showFocusRect resets it to white for each tap,
        // and showFocusResult recolours or hides it.
        focusPaint = Paint().apply {
            color = ContextCompat.getColor(context, android.R.color.white)
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
            isAntiAlias = true
        }
        // Both thresholds are pixel sizes taken from dimension resources, so they scale with
        // screen density.
        defaultInnerThreshold = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
        defaultOuterThreshold = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)
        if (!isInEditMode) {
            orientationListener = OrientationListener(context)
        }
        // The overlay sits in the same layout as the preview and is shown only while a snapshot is
        // displayed.
        frozenPreviewOverlay = findViewById(R.id.frozen_preview_overlay_view)
        // The implementation mode is fixed at construction. Changing it later would mean replacing
        // the PreviewView.
        previewView = findViewById<PreviewView>(R.id.camera_preview_view).apply {
            implementationMode = this@GalleroCameraXView.getImplementationMode()
            // The stream state is observed only when the context unwraps to a LifecycleOwner.
            // Without one, onCameraOpened is never called and the overlay is not faded by this
            // path.
            context.unwrapLifecycleOwner()?.let { owner ->
                previewStreamState.observe(owner) { state ->
                    when (state) {
                        PreviewView.StreamState.STREAMING -> {
                            // A STREAMING value that repeats without an IDLE or other state in
                            // between does nothing.
                            if (!cameraStreaming) {
                                cameraStreaming = true
                                // The zoom range is taken from the live zoom state. If the state
                                // has no value yet, the previous range is kept.
                                camera?.let { cam ->
                                    cam.cameraInfo.zoomState.value?.let { zoomState ->
                                        supportedZoomRange = ZoomRange(
                                            zoomState.minZoomRatio,
                                            zoomState.maxZoomRatio,
                                        )
                                    }
                                }
                                // Fires once per switch into streaming. This includes every
                                // restart after stopPreview or a camera switch, not only the first
                                // open.
                                cameraOpenCallback.onCameraOpened()
                                // Reveals the live preview under any snapshot that stopPreview or
                                // freezePreview left on screen.
                                frozenPreviewOverlay.fadeOutFrozenOverlay()
                            }
                        }

                        // Resetting the flag re-arms the STREAMING branch for the next time the
                        // preview starts.
                        PreviewView.StreamState.IDLE -> {
                            cameraStreaming = false
                        }

                        else -> {
                            cameraStreaming = false
                        }
                    }
                }
            }
        }
        // The layout editor has no camera service, so the Camera2 lookups are skipped there.
        if (!isInEditMode) {
            cameraManager = context.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Runs with the default back lens. setCameraModule queries again when the lens
            // changes.
            queryCameraSizes()
        }
        // Hidden until a capture succeeds and tryTakePicture plays it.
        flashView = findViewById<SnapFlashView>(R.id.flashView).apply { visibility = GONE }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Executors shut down by an earlier detach cannot be restarted, so new ones are built for
        // a view that is attached again.
        if (captureExecutor.isShutdown) {
            captureExecutor = createSingleThreadExecutor()
        }
        if (analyzerExecutor.isShutdown) {
            analyzerExecutor = createSingleThreadExecutor()
        }
        if (frameExecutor.isShutdown) {
            frameExecutor = createSingleThreadExecutor()
        }
        // Clearing lastOrientation makes the next sensor reading apply a rotation even when it
        // matches the last one seen.
        orientationListener?.resetOrientation()
        // The null handler delivers display events on the looper of the calling thread, which is
        // the main thread here.
        displayManagerLazy.value.registerDisplayListener(displayListener, null)
        // Wait for layout so that the preview view has a display before binding the camera
        post {
            // Without a display the preview rotation is unknown. In that case nothing is bound and
            // pinch-to-zoom is not set up.
            if (previewView.display != null) {
                displayId = previewView.display.displayId
                // Applying the scale type before binding lets the first frame render with the
                // configured preview mode.
                applyScaleType()
                initCameraProvider()
                setupPinchToZoom()
            }
        }
    }

    /**
     * Shutting down lets queued tasks finish but turns away new ones. The isShutdown checks
     * elsewhere then stop further capture, focus and frame work.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops any flash animation that is still running so it does not outlive the window.
        flashView.cancel()
        captureExecutor.shutdown()
        analyzerExecutor.shutdown()
        frameExecutor.shutdown()
        displayManagerLazy.value.unregisterDisplayListener(displayListener)
        orientationListener?.disable()
        // Dropping the use-case references makes tryTakePicture return early until the next bind
        // creates new ones.
        preview = null
        imageCapture = null
        imageAnalysis = null
    }

    /**
     * Matches the exact runtime class, so a handler whose class is a subclass of clazz is not
     * returned.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        logger.logMethod()
        return frameAnalyzer.getFrameHandler(clazz)
    }

    // region IGalleroCameraView
    @Synchronized
    override fun addFrameHandler(frameHandler: FrameHandler) {
        // The @Synchronized lock is the view's own monitor. FrameAnalyzer additionally locks the
        // handler set, which is the lock the frame thread also takes.
        frameAnalyzer.addHandler(frameHandler)
    }

    @Synchronized
    override fun removeFrameHandler(frameHandler: FrameHandler) {
        frameAnalyzer.removeHandler(frameHandler)
    }

    /**
     * The scale type changes at once. The metering factory and the polygon layout pick up the new
     * mode only at the next bind.
     */
    override fun setPreviewMode(previewMode: CameraPreviewMode) {
        this.previewMode = previewMode
        applyScaleType()
    }

    /**
     * Treated as a manual capture, so picture callbacks receive isCapturedAutomatically = false.
     */
    override fun takePicture(acquireFocus: Boolean) {
        takePicture(acquireFocus, false)
    }

    /**
     * The capture is dropped without a cancel callback when a lifecycle owner exists and is below
     * STARTED. When no owner is found, the capture goes ahead.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()
        val lifecycleOwner = this.lifecycleOwner
        val lifecycleState = lifecycleOwner?.lifecycle?.currentState
        if (lifecycleOwner != null && lifecycleState != null && !lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        capturedAutomatically = isCapturedAutomatically
        // A failed license check reports a cancellation to the take-picture callbacks instead of
        // capturing.
        if (!SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)) {
            notifyTakePictureCancelled()
            return
        }
        // The focus completion callback runs on captureExecutor. postDelayed moves the capture
        // back to the main thread after delayAfterFocusCompleteMs, which is 20 ms by default.
        if (acquireFocus) {
            // autoFocus returns without calling back if no metering factory, no camera or a
            // shut-down executor is present, and then no picture is taken.
            autoFocus(object : AutoFocusCallback {
                override fun onAutoFocusCompleted() {
                    logger.logMethod()
                    this@GalleroCameraXView.postDelayed({
                        tryTakePicture(isCapturedAutomatically)
                    }, delayAfterFocusCompleteMs)
                }
            })
        } else {
            tryTakePicture(isCapturedAutomatically)
        }
    }

    /**
     * Picture-capture event.
     */
    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        // The callbacks live in a set, so adding the same callback twice registers it only once.
        logger.logMethod()
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        pictureCallbacks.remove(pictureCallback)
    }

    /**
     * Replaces any earlier callback. Only the most recently set one is told when streaming starts.
     */
    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    /**
     * When no lifecycle owner is available, the wrapper is still stored but never receives events.
     * When the owner is already STARTED, the lifecycle registry delivers ON_START right away.
     */
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        val cameraStateCallbackWrapper = CameraStateCallbackWrapper(cameraStateCallback)
        lifecycleOwner?.lifecycle?.addObserver(cameraStateCallbackWrapper)
        stateCallbackWrappers.add(cameraStateCallbackWrapper)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    /**
     * Matches by identity. filter builds a separate list first, so removing entries from the set
     * while iterating is allowed.
     */
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()
        stateCallbackWrappers.filter { it.callback === cameraStateCallback }.forEach {
            lifecycleOwner?.lifecycle?.removeObserver(it)
            stateCallbackWrappers.remove(it)
        }
    }

    /**
     * Take-picture callbacks hear only about cancellations. They are called on the main thread
     * after a failed license check and on captureExecutor after a capture error.
     */
    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    /**
     * Takes effect at the next tap, because handleTouchFocus reads the flag on each ACTION_DOWN.
     */
    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Focuses on the preview centre without any callback.
     */
    override fun autoFocus() {
        autoFocus(callback = null)
    }

    /** To leave touch to focus state. */
    override fun continuousFocus() {
        // Cancels any active focus or metering action so the camera goes back to its continuous
        // behaviour. It does nothing before a camera is bound.
        camera?.cameraControl?.cancelFocusAndMetering()
    }

    /** Turns the torch on or off. */
    override fun useFlash(useFlash: Boolean) {
        // Torch state changes through CameraControl. isFlashEnabled reflects it only once the
        // torch LiveData updates.
        camera?.cameraControl?.enableTorch(useFlash)
    }

    /**
     * Applies to the activity only when the view's context is the Activity itself. A wrapped
     * context leaves the screen orientation alone and only records the lock.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToPortrait(lockPicture: Boolean) {
        if (context is Activity) {
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // With lockPicture false, the next bind enables the orientation listener, so captured
        // images follow the device while the screen stays in portrait.
        orientationLocked = true
        orientationLockPicture = lockPicture
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToLandscape(lockPicture: Boolean) {
        if (context is Activity) {
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        orientationLocked = true
        orientationLockPicture = lockPicture
    }

    /**
     * Also stops the orientation listener at once instead of waiting for a rebind.
     */
    override fun unlockOrientation() {
        orientationLocked = false
        orientationLockPicture = false
        if (context is Activity) {
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        orientationListener?.disable()
    }

    /**
     * Disabling drops the detector. Enabling builds one only if none exists yet.
     */
    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        setupPinchToZoom()
    }

    /**
     * False whenever there is no camera or the torch LiveData has no value yet.
     */
    override val isFlashEnabled: Boolean get() {
        return camera?.cameraInfo?.torchState?.value == TorchState.ON
    }

    /**
     * Before the camera provider is ready, neither branch runs. When the preview is unbound,
     * bindCamera runs; if that bind completes synchronously, the second check also sees the
     * preview bound and fades the overlay.
     */
    override fun startPreview() {
        runIfPreviewUnbound {
            bindCamera()
        }
        runIfPreviewBound {
            frozenPreviewOverlay.fadeOutFrozenOverlay()
        }
    }

    /**
     * The snapshot task is queued, but the use cases are unbound right away, before the queued
     * snapshot runs.
     */
    override fun stopPreview() {
        post { freezeOverlayImage() }
        if (::cameraProvider.isInitialized) {
            unbindAllUseCases()
        }
    }

    /**
     * Only the Preview is unbound, so capture and analysis stay bound. The preview field stays
     * non-null, so a later startPreview sees it unbound and rebinds everything.
     */
    fun freezePreview() {
        post { freezeOverlayImage() }
        if (::cameraProvider.isInitialized) {
            cameraProvider.unbind(preview)
        }
    }

    fun unfreezePreview() {
        startPreview()
    }

    /**
     * Goes through a full unbind, which clears preview. startPreview then always takes its bind
     * branch.
     */
    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    /**
     * Read only during a bind. Use restartPreview or a lens change to apply it to a running
     * preview.
     */
    override fun lockMinFocusDistance(lock: Boolean) {
        minFocusDistanceLocked.set(lock)
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange) {
        // Example: 0.5..3 is accepted, 3..0.5 is rejected because min exceeds max, and 0.1..2 is
        // rejected because 0.1 is below 0.2.
        if (zoomRange.minZoomRatio in 0.2f..100f &&
            zoomRange.maxZoomRatio in 0.2f..100f &&
            zoomRange.minZoomRatio <= zoomRange.maxZoomRatio
        ) {
            physicalZoomRange = zoomRange
            // A valid range is applied to the bound camera at once and pulls the current zoom
            // inside it.
            applyZoomRange(zoomRange)
            return
        }
        throw CameraConfigurationException("Invalid zoom range value!")
    }

    override fun setPhysicalZoom(zoom: Float) {
        // The unclamped request is stored so it can be re-applied to the next camera after a
        // rebind, even when no camera is bound now.
        physicalZoom = zoom
        camera?.let {
            val currentZoomSystemMaxRatio = it.cameraInfo.zoomState.value?.maxZoomRatio ?: 1.0f
            // The ceiling is the camera's maximum, capped by the user maximum, but never below the
            // camera minimum. Example: camera 0.6..10 with range 1..5 gives a ceiling of 5, so a
            // request of 8 becomes 5. Camera 1..8 with range 0.5..3 gives 1..3, so 0.7 becomes 1.
            val newMax = currentZoomSystemMaxRatio.coerceAtMost(
                physicalZoomRange.maxZoomRatio.coerceAtLeast(it.cameraInfo.zoomState.value?.minZoomRatio ?: 1.0f),
            )
            // The floor: the user minimum, capped at newMax, then raised to the camera's minimum.
            val newMin = physicalZoomRange.minZoomRatio.coerceAtMost(
                newMax,
            ).coerceAtLeast(it.cameraInfo.zoomState.value?.minZoomRatio ?: 1.0f)
            setZoomRatioClamped(zoom, newMin, it, newMax)
        }
    }

    /**
     * The lens change is applied immediately only when a preview is currently bound. Otherwise it
     * waits for the next bind.
     */
    override fun setCameraModule(cameraModule: CameraModule) {
        this.cameraModule = cameraModule
        this.lensFacing = when (cameraModule) {
            CameraModule.BACK -> CameraSelector.LENS_FACING_BACK
            CameraModule.FRONT -> CameraSelector.LENS_FACING_FRONT
        }
        // Sizes are queried again before rebinding, so resolution choice uses the new lens's
        // output sizes.
        queryCameraSizes()
        runIfPreviewBound {
            unbindAllUseCases()
            bindCamera()
        }
    }

    /**
     * Takes effect at the next bind and overrides both forceMaxSnappingSize and the resolution
     * tiers for ImageCapture.
     */
    fun setPictureSize(pictureSize: Size) {
        this.pictureSize = pictureSize
    }

    /**
     * Sets the same explicit size for the Preview and ImageAnalysis use cases.
     */
    fun setCameraFrameSize(frameSize: Size) {
        this.previewFrameSize = frameSize
        this.analyzerFrameSize = frameSize
    }

    /**
     * Explicit size for the Preview use case only, applied at the next bind.
     */
    fun setPreviewFrameSize(frameSize: Size) {
        this.previewFrameSize = frameSize
    }

    /**
     * Explicit size for the ImageAnalysis use case only, applied at the next bind.
     */
    fun setAnalyzerFrameSize(frameSize: Size) {
        this.analyzerFrameSize = frameSize
    }

    /**
     * Applied at the next bind through applyResolution. It has no effect on use cases that were
     * given an explicit size.
     */
    override fun setForceMaxSnappingSize(enabled: Boolean) {
        this.forceMaxSnappingSize = enabled
    }

    /**
     * Applied at the next bind, when the capture mode is chosen.
     */
    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        this.forceMaxSnappingQuality = enabled
    }

    /**
     * Applied at the next bind, when bindCamera decides whether to request the AUTO extension.
     */
    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        this.snappingAutoAdjustment = enabled
    }

    override fun setShutterSound(value: Boolean) {
    }

    /**
     * UI zoom levels are treated as zoom ratios and clamped in the same way as a physical zoom
     * request.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        setPhysicalZoom(zoomLevel)
    }
    // endregion

    override fun dispatchDraw(canvas: Canvas) {
        // Drawing after the children keeps the focus circle above the preview. Its radius is half
        // the square's width, which is FOCUS_RECT_HALF_SIZE, or 75 px.
        super.dispatchDraw(canvas)
        focusRect?.let {
            canvas.drawCircle(
                /* cx = */ it.centerX().toFloat(),
                /* cy = */ it.centerY().toFloat(),
                /* radius = */ (it.right - it.centerX()).toFloat(),
                /* paint = */ focusPaint,
            )
        }
    }

    /**
     * Listener for pinch-to-zoom events.
     */
    interface PinchToZoomCallback {
        /**
         * Receives the zoom ratio read from the camera right after a pinch step is applied.
         */
        fun onPinchedToValue(zoomRatio: Float)
    }

    interface AutoFocusCallback {
        /**
         * Called whether focusing succeeded or failed, because autoFocus invokes it in a finally
         * block.
         */
        fun onAutoFocusCompleted()
    }

    /**
     * Resolution tiers for ImageAnalysis and ImageCapture.
     * [UseCaseResolutionSize.Max] picks the largest supported size matching the view's aspect ratio.
     */
    sealed class UseCaseResolutionSize(
        val resolution16_9: Size? = null,
        val resolution4_3: Size? = null,
        val resolution1_1: Size? = null,
    ) {
        /**
         * Each tier fixes one height across three aspect ratios: 720 here, 1080 for FullHD, and
         * 1440 for TwoK. The widths follow 16:9, 4:3 and 1:1.
         */
        object HD : UseCaseResolutionSize(
            resolution16_9 = Size(1280, 720),
            resolution4_3 = Size(960, 720),
            resolution1_1 = Size(720, 720),
        )
        object FullHD : UseCaseResolutionSize(
            resolution16_9 = Size(1920, 1080),
            resolution4_3 = Size(1440, 1080),
            resolution1_1 = Size(1080, 1080),
        )
        object TwoK : UseCaseResolutionSize(
            resolution16_9 = Size(2560, 1440),
            resolution4_3 = Size(1920, 1440),
            resolution1_1 = Size(1440, 1440),
        )
        /**
         * Max has no fixed sizes. applyResolutionLimit instead picks the largest supported size
         * that matches the view's aspect ratio.
         */
        object Max : UseCaseResolutionSize()
    }

    /**
     * The manufacturer is matched ignoring case. For the matched manufacturer COMPATIBLE mode
     * renders into a TextureView; elsewhere PERFORMANCE mode prefers a SurfaceView.
     */
    private fun getImplementationMode() = if (Build.MANUFACTURER.equals(XIAOMI_MANUFACTURER, ignoreCase = true)) {
        PreviewView.ImplementationMode.COMPATIBLE
    } else {
        PreviewView.ImplementationMode.PERFORMANCE
    }

    /**
     * Uses the same mapping as toScaleType, which the metering factory uses.
     */
    private fun applyScaleType() {
        val scaleType = when (previewMode) {
            CameraPreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
            CameraPreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
        }
        previewView.scaleType = scaleType
    }

    private fun tryTakePicture(isCapturedAutomatically: Boolean) {
        // Without a bound ImageCapture the request is dropped silently, with no cancellation
        // callback.
        val imageCapture = imageCapture ?: return
        // A detached view never starts a capture, because its executor can no longer run the
        // callback.
        if (captureExecutor.isShutdown) {
            return
        }
        // The capture callback runs on captureExecutor.
        imageCapture.takePicture(
            captureExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Closing the image when detached releases the camera buffer. Otherwise
                    // CameraX cannot deliver further captures.
                    if (captureExecutor.isShutdown) {
                        image.close()
                        return
                    }
                    // UI feedback is posted to the main thread, so the flash and onImageCaptured
                    // run while encoding starts in the background.
                    post {
                        flashView.playSelf()
                        captureCallback?.onImageCaptured()
                    }
                    // The encoder is queued on the same single-thread executor, so it starts only
                    // after this callback returns. Each picture callback receives the capture info
                    // with the auto-capture flag passed in here.
                    captureExecutor.execute(
                        JPEGImageSaver(image, captureExecutor) { imageData, captureInfo ->
                            pictureCallbacks.forEach { it.onPictureTaken(imageData, captureInfo.copy(isCapturedAutomatically = isCapturedAutomatically)) }
                        },
                    )
                }

                // Any capture failure is logged and reported as a cancellation to every
                // take-picture callback.
                override fun onError(exception: ImageCaptureException) {
                    logger.e(TAG, "Photo capture failed: ${exception.message}")
                    logger.logException(exception)
                    notifyTakePictureCancelled()
                }
            },
        )
    }

    /**
     * Triggers autofocus at the center of the preview view.
     */
    private fun autoFocus(callback: AutoFocusCallback?) {
        // The metering point is the centre of the measured preview. AF and AE use the same point,
        // and the action cancels itself after AUTO_CANCEL_SECONDS, which is 5 seconds.
        var action = meteringPointFactory?.createPoint(
            (previewView.measuredWidth / 2).toFloat(),
            (previewView.measuredHeight / 2).toFloat(),
        )?.let {
            FocusMeteringAction.Builder(it, FocusMeteringAction.FLAG_AF)
                .addPoint(it, FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(AUTO_CANCEL_SECONDS, TimeUnit.SECONDS)
                .build()
        } ?: return
        // A null camera leaves future null, so no listener is attached and the callback is never
        // called.
        val future = camera?.cameraControl?.startFocusAndMetering(action)
        if (captureExecutor.isShutdown) {
            return
        }
        if (future != null) {
            // The finally block makes sure the callback runs even when the future fails, for
            // example when a newer focus action cancels this one.
            future.addListener({
                try {
                    future.get()
                } catch (e: Exception) {
                    logger.logException(e)
                } finally {
                    callback?.onAutoFocusCompleted()
                }
            }, captureExecutor)
        }
    }

    /**
     * The cameraProvider initialization check prevents accessing the lateinit property before
     * initCameraProvider has finished.
     */
    private fun runIfPreviewBound(
        action: () -> Unit,
    ) {
        if (::cameraProvider.isInitialized && preview != null &&
            cameraProvider.isBound(preview!!)
        ) {
            action()
        }
    }

    /**
     * A null preview counts as unbound. That is the state after unbindAllUseCases, and also before
     * the first bind.
     */
    private fun runIfPreviewUnbound(
        action: () -> Unit,
    ) {
        if (::cameraProvider.isInitialized &&
            (preview == null || !cameraProvider.isBound(preview!!))
        ) {
            action()
        }
    }

    /**
     * PreviewView.getBitmap can return null when nothing is streaming, in which case the overlay
     * shows empty.
     */
    private fun freezeOverlayImage() {
        frozenPreviewOverlay.setImageBitmap(previewView.bitmap)
        frozenPreviewOverlay.visibility = View.VISIBLE
    }

    /**
     * Does nothing when the overlay is already hidden. The end action restores alpha to 1 for the
     * next freeze, and recycles and clears the snapshot bitmap.
     */
    private fun ImageView.fadeOutFrozenOverlay() {
        if (visibility == View.VISIBLE) {
            animate()
                .setDuration(FROZEN_FADE_DURATION_MS)
                .alpha(0f)
                .withEndAction {
                    visibility = View.GONE
                    alpha = 1f
                    (drawable as BitmapDrawable?)?.bitmap?.recycle()
                    setImageBitmap(null)
                }
                .start()
        }
    }

    private fun applyZoomRange(zoomRange: ZoomRange) {
        // Without a bound camera the range is only stored. setPhysicalZoom applies it at the next
        // bind when a zoom was requested earlier.
        val camera = camera ?: return
        // The current zoom is pulled into the new range. Example: the current zoom is 8, the range
        // is 1..5 and the camera range is 0.6..10, so the zoom becomes 5. With no zoom state the
        // current ratio is taken as 0, which lands on the floor. The floor never exceeds the
        // ceiling: a range of 12..20 on the same camera gives 10.
        val cameraZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 0.0f
        val currentSystemMaxRatio = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1.0f
        val newMax = minOf(currentSystemMaxRatio, zoomRange.maxZoomRatio)
        val currentSystemMinRatio = camera.cameraInfo.zoomState.value?.minZoomRatio ?: 1.0f
        val newMin = maxOf(currentSystemMinRatio, zoomRange.minZoomRatio).coerceAtMost(newMax)
        // The stored request becomes the current ratio before clamping, so a later rebind
        // re-applies that same value through setPhysicalZoom.
        physicalZoom = cameraZoomRatio
        setZoomRatioClamped(cameraZoomRatio, newMin, camera, newMax)
    }

    /**
     * Both callers keep min at or below max, which coerceIn needs to avoid throwing. The returned
     * future is ignored by every caller here.
     */
    private fun setZoomRatioClamped(
        cameraZoomRatio: Float,
        minZoomRatio: Float,
        camera: Camera,
        maxZoomRatio: Float,
    ): ListenableFuture<Void> {
        val zoomRatio = cameraZoomRatio.coerceIn(minZoomRatio, maxZoomRatio)
        return camera.cameraControl.setZoomRatio(zoomRatio)
    }

    /**
     * Sets up pinch-to-zoom using ScaleGestureDetector.
     */
    private fun setupPinchToZoom() {
        // Turning pinch off discards the detector, so a later enable builds a fresh one.
        if (!pinchToZoomEnabled.get()) {
            scaleGestureDetector = null
            return
        }
        // The detector is built once and reused. Its listener reads the camera and range on every
        // event, so it follows rebinds and range changes.
        if (scaleGestureDetector == null) {
            scaleGestureDetector = ScaleGestureDetector(
                context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Returning true tells the detector the event was consumed, so each
                    // scaleFactor is relative to the previous step and can be multiplied into the
                    // current ratio.
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        val camera = camera ?: return true
                        var currentZoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1.0f
                        val scaleFactor = detector.scaleFactor
                        // Steps that push past a user limit in the same direction, or that do not
                        // scale at all, change nothing.
                        if ((currentZoom <= physicalZoomRange.minZoomRatio && scaleFactor < 1.0f) ||
                            (currentZoom >= physicalZoomRange.maxZoomRatio && scaleFactor > 1.0f) ||
                            scaleFactor == 1.0f
                        ) {
                            return true
                        }
                        // Example: ratio 2 with factor 1.5 gives 3. With range 1..5 on a 0.6..10
                        // camera, 3 is set. Starting at 4.5 gives 6.75, which is set to 5.
                        val newZoom = currentZoom * scaleFactor
                        val systemMax = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1.0f
                        val maxZoom = minOf(systemMax, physicalZoomRange.maxZoomRatio)
                        val systemMin = camera.cameraInfo.zoomState.value?.minZoomRatio ?: 1.0f
                        val minZoom = maxOf(systemMin, physicalZoomRange.minZoomRatio)
                        when {
                            newZoom < minZoom -> camera.cameraControl.setZoomRatio(minZoom)
                            newZoom > maxZoom -> camera.cameraControl.setZoomRatio(maxZoom)
                            else -> camera.cameraControl.setZoomRatio(newZoom)
                        }
                        // setZoomRatio completes asynchronously, so the value read back here can
                        // still be the previous ratio.
                        pinchToZoomListener?.let {
                            currentZoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1.0f
                            it.onPinchedToValue(currentZoom)
                        }
                        return true
                    }
                },
            )
        }
    }

    /**
     * Queries the camera for available preview and picture sizes.
     */
    private fun queryCameraSizes() {
        // In edit mode there is no manager, and the size arrays keep their previous contents.
        val manager = cameraManager ?: return
        // Picks the first camera id whose lens facing equals lensFacing. If none matches, the
        // earlier sizes stay.
        val cameraId = manager.cameraIdList?.find { matchesLensFacing(it) } ?: return
        val characteristics = manager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // SurfaceHolder sizes describe preview outputs, while ImageReader sizes describe
        // still-capture outputs of the same camera.
        supportedPreviewSizes = map?.getOutputSizes(SurfaceHolder::class.java) ?: arrayOf()
        supportedPictureSizes = map?.getOutputSizes(ImageReader::class.java) ?: arrayOf()
    }

    /**
     * Returns true when there is no manager, although both callers return before that case. A
     * camera without a LENS_FACING entry never matches.
     */
    private fun matchesLensFacing(cameraId: String): Boolean {
        val manager = cameraManager ?: return true
        val characteristics = manager.getCameraCharacteristics(cameraId)
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        return facing != null && facing == lensFacing
    }

    /**
     * Runs on whichever thread reports the cancellation: the main thread for a failed license
     * check, or captureExecutor for a capture error.
     */
    private fun notifyTakePictureCancelled() {
        takePictureCallbacks.forEach {
            it.onTakePictureCancelled()
        }
    }

    /**
     * Shows touch-focus result: green = success, red = failure, fades after 1 second.
     */
    private fun showFocusResult(success: Boolean) {
        // A result that arrives without an indicator on screen is ignored.
        if (focusRect == null) return
        // A non-white paint means a result is already showing for this tap, so a second result
        // just hides the circle.
        if (focusPaint.color != Color.WHITE) {
            focusPaint.alpha = 0
            invalidate()
            return
        }
        // setColor replaces alpha as well, and these colours are opaque, so a circle hidden
        // earlier by alpha 0 reappears here.
        focusPaint.color = if (success) {
            ContextCompat.getColor(context, android.R.color.holo_green_light)
        } else {
            ContextCompat.getColor(context, android.R.color.holo_red_light)
        }
        invalidate()
        // After FOCUS_INDICATOR_DELAY_MS, which is 1000 ms, the circle is hidden unless a new tap
        // has reset the paint to white in the meantime.
        postDelayed({
            if (focusPaint.color != Color.WHITE) {
                focusPaint.alpha = 0
                invalidate()
            }
        }, FOCUS_INDICATOR_DELAY_MS.toLong())
    }

    /**
     * Creates a single-thread executor for camera operations.
     * Uses DiscardPolicy so that tasks rejected by the executor are dropped silently.
     */
    @kotlin.Suppress("MagicNumber")
    private fun createSingleThreadExecutor() = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadPoolExecutor.DiscardPolicy(),
    )

    private fun showFocusRect(x: Float, y: Float) {
        // Resetting to opaque white re-arms showFocusResult and undoes any alpha 0 left by an
        // earlier hide.
        focusPaint.color = ContextCompat.getColor(context, android.R.color.white)
        val left = x - FOCUS_RECT_HALF_SIZE
        val top = y - FOCUS_RECT_HALF_SIZE
        val right = x + FOCUS_RECT_HALF_SIZE
        val bottom = y + FOCUS_RECT_HALF_SIZE
        // Example: a tap at (300, 400) gives Rect(225, 325, 375, 475), and dispatchDraw then
        // paints a circle of radius 75 centred on the tap.
        focusRect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        invalidate()
    }

    /**
     * Initializes CameraX provider and triggers first bind.
     */
    @SuppressLint("RestrictedApi", "UnsafeExperimentalUsageError")
    private fun initCameraProvider() {
        // The provider is process-wide. Its future completes once CameraX is initialized.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main thread, and cameraProvider becomes initialized only there.
        // Until then startPreview, stopPreview and freezePreview skip their provider work.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCamera()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Entry point: binds or rebinds the camera with current settings (lens, snapping, zoom).
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindCamera() {
        // Callers must have an initialized cameraProvider. The three callers (initCameraProvider
        // and the two runIfPreview guards) all ensure this.
        var cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // With the extension path, the bind completes later on the main executor. A startPreview
        // that triggers it therefore does not fade the overlay in the same call.
        if (snappingAutoAdjustment) {
            val extensionsManagerFuture = ExtensionsManager.getInstanceAsync(context.applicationContext, cameraProvider)
            extensionsManagerFuture.addListener(
                {
                    val extensionsManager = extensionsManagerFuture.get()
                    // The selector is replaced only when the AUTO extension exists for this lens.
                    // Otherwise the plain selector is bound.
                    if (extensionsManager.isExtensionAvailable(cameraSelector, ExtensionMode.AUTO)) {
                        cameraSelector = extensionsManager.getExtensionEnabledCameraSelector(cameraSelector, ExtensionMode.AUTO)
                    }
                    bindUseCasesToLifecycle(cameraSelector)
                },
                ContextCompat.getMainExecutor(context),
            )
        } else {
            // The synchronous path: use cases are bound before bindCamera returns.
            bindUseCasesToLifecycle(cameraSelector)
        }
    }

    /**
     * Builds the Preview, ImageCapture and ImageAnalysis use cases and binds them to the lifecycle owner.
     */
    private fun bindUseCasesToLifecycle(cameraSelector: CameraSelector) {
        // Without a display the rotation is unknown, so nothing is unbound or bound.
        val rotation = previewView.display?.rotation ?: return
        // Unbinding first lets each bind replace the previous use cases instead of adding to them.
        unbindAllUseCases()

        val builder = Preview.Builder().setTargetRotation(rotation)
        // Preview resolution comes from an explicit size, the largest supported size, or the
        // FullHD tier, in that order of precedence.
        applyResolution(builder, previewFrameSize, supportedPreviewSizes, UseCaseResolutionSize.FullHD)

        // The Camera2 focus override is added only to the Preview builder, and only while the lock
        // is set.
        if (minFocusDistanceLocked.get()) {
            applyCamera2FocusOptions(builder)
        }
        preview = builder.build()

        // Capture IO shares captureExecutor, so encoding, saving and focus callbacks all run on
        // one thread in order.
        val imageCaptureBuilder = ImageCapture.Builder()
            .setTargetRotation(rotation)
            .setJpegQuality(JPEG_QUALITY)
            .setIoExecutor(captureExecutor)

        // Example: with forceMaxSnappingQuality false, CameraX favours capture speed over image
        // quality.
        imageCaptureBuilder.setCaptureMode(
            if (!forceMaxSnappingQuality) ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY else ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY,
        )

        applyResolution(imageCaptureBuilder, pictureSize, supportedPictureSizes, UseCaseResolutionSize.Max)
        imageCapture = imageCaptureBuilder.build()

        // KEEP_ONLY_LATEST lets CameraX discard older frames while the analyzer is busy.
        val imageAnalysisBuilder = ImageAnalysis.Builder()
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setImageQueueDepth(3)
        applyResolution(imageAnalysisBuilder, analyzerFrameSize, supportedPreviewSizes, UseCaseResolutionSize.FullHD)

        // The analyzer runs on analyzerExecutor. FrameAnalyzer then hands each converted frame to
        // frameExecutor.
        imageAnalysis = imageAnalysisBuilder.build().also {
            it.setAnalyzer(analyzerExecutor, frameAnalyzer)
        }

        // Failures from bindToLifecycle, for example an unsupported use-case combination, are
        // logged and leave the use cases unbound.
        try {
            // With no lifecycle owner nothing is bound, so camera, metering and the touch listener
            // keep their earlier state.
            lifecycleOwner?.let {
                camera = cameraProvider.bindToLifecycle(
                    it,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis,
                )
                // The surface provider is attached after binding, and the STREAMING observer
                // reacts once frames arrive.
                preview?.setSurfaceProvider(previewView.surfaceProvider)
                // Re-apply the last requested zoom to the newly bound camera
                if (physicalZoom != -1.0f) {
                    // Posted so the zoom is applied to the newly bound camera on a later
                    // main-thread turn. setPhysicalZoom clamps it to the new camera's range.
                    post { setPhysicalZoom(physicalZoom) }
                }
                attachedPreviewSize = preview?.attachedSurfaceResolution?.let {
                    // Orient the buffer size to match the current display rotation
                    val rotationDegrees = ScaleTypeTransform.rotationDegreesFromSurfaceRotation(rotation)
                    // Example: a 1920x1080 buffer at rotation 0 is handed to the finder and
                    // polygon as 1080x1920. At 90 degrees it stays 1920x1080. attachedPreviewSize
                    // always keeps the unrotated size.
                    val relativeRotation = if (
                        (rotationDegrees == 0 || rotationDegrees == 180) && it.width > it.height ||
                        (rotationDegrees == 90 || rotationDegrees == 270) && it.height > it.width
                    ) {
                        Size(it.height, it.width)
                    } else {
                        it
                    }
                    updateFinderPreviewSize(relativeRotation)
                    updatePolygonLayout(relativeRotation)
                    it
                }
                // camera is non-null here because bindToLifecycle just returned it. The factory
                // maps view touches using the view's current width and height.
                meteringPointFactory = PreviewViewMeteringPointFactory(
                    display,
                    camera!!.cameraInfo,
                    attachedPreviewSize,
                    previewMode.toScaleType(),
                    this.width,
                    this.height,
                )
                // While the screen is locked but pictures are not, the listener makes capture and
                // analysis rotation follow the physical device.
                if (orientationLocked && !orientationLockPicture) {
                    orientationListener?.enable()
                }
                // The listener is replaced on each bind and always consumes the event.
                // Multi-finger touches go to pinch when it is enabled; every other touch goes to
                // tap focus.
                previewView.setOnTouchListener { _, event ->
                    if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
                        scaleGestureDetector?.onTouchEvent(event)
                    } else {
                        handleTouchFocus(event)
                    }
                    true
                }
            }
        } catch (e: Exception) {
            logger.logException(e)
        }
    }

    private fun applyResolution(
        builder: ImageOutputConfig.Builder<*>,
        customSize: Size?,
        supportedSizes: Array<Size>,
        resolutionLimit: UseCaseResolutionSize,
    ) {
        // An explicit size wins over all other settings and is set as the target resolution.
        if (customSize != null) {
            builder.setTargetResolution(customSize)
        } else if (forceMaxSnappingSize) {
            // Largest supported size by pixel area. An empty array leaves the builder with no
            // resolution hints.
            val maxSize = supportedSizes.maxByOrNull { it.width * it.height }
            if (maxSize != null) {
                // Example: 4000x3000 has a ratio of 1.33, which is below 5/3, so 4:3 is used.
                // 4000x2250 has a ratio of 1.78, so 16:9 is used.
                val isWide = maxSize.width.toDouble() / maxSize.height.toDouble() > WIDE_ASPECT_RATIO
                builder.setTargetAspectRatio(
                    if (isWide) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3,
                )
                builder.setDefaultResolution(maxSize)
            }
        } else {
            // Falls back to the tier limit, which needs a non-empty supportedSizes array for its
            // min and max lookups.
            builder.applyResolutionLimit(supportedSizes, resolutionLimit)
        }
    }

    /**
     * Focus is pinned instead of automatic. Autofocus is switched off and the lens is set to the
     * camera's closest focus distance.
     */
    private fun applyCamera2FocusOptions(useCaseBuilder: Preview.Builder) {
        val manager = cameraManager ?: return
        val cameraId = manager.cameraIdList.firstOrNull { matchesLensFacing(it) } ?: return
        val characteristics = manager.getCameraCharacteristics(cameraId)
        // The characteristic is in diopters, so the largest value is the nearest focus. A missing
        // value becomes 0, which is focus at infinity.
        val minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f

        @Suppress("UnsafeOptInUsageError")
        val camera2Interop = Camera2Interop.Extender(useCaseBuilder)
        camera2Interop.setCaptureRequestOption(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_OFF,
        )
        camera2Interop.setCaptureRequestOption(
            CaptureRequest.LENS_FOCUS_DISTANCE,
            minFocusDistance,
        )
    }

    /**
     * Picks a default resolution between the supported extremes that suits the view's standard
     * aspect. It then sets either a target aspect ratio or a target resolution, never both,
     * because CameraX rejects a builder that has both.
     */
    @SuppressLint("RestrictedApi")
    private fun ImageOutputConfig.Builder<*>.applyResolutionLimit(
        supportedSizes: Array<Size>,
        resolutionLimit: UseCaseResolutionSize,
    ) {
        // Example: a 1080x2340 view becomes Size(2340, 1316) with the 16:9 ratio. The width is
        // always the longer side, whatever the screen orientation.
        val previewSize = getStandardViewSize()
        val previewAspectRatioType = getAspectRatioType()
        // Square views use the 1:1 tier size. Otherwise getAspectRatioType picks between 4:3 and
        // 16:9.
        var minResolution = when {
            previewSize.width == previewSize.height -> {
                // Square view
                resolutionLimit.resolution1_1
            }

            previewAspectRatioType == AspectRatio.RATIO_4_3 -> {
                resolutionLimit.resolution4_3
            }

            else -> {
                resolutionLimit.resolution16_9
            }
        }
        // Example: with a 16:9 view and supported sizes 4000x3000 and 4000x2250, only 4000x2250
        // lies within 0.05 of 1.778, so it is chosen. When none is within tolerance, the view size
        // is used.
        if (resolutionLimit == UseCaseResolutionSize.Max) {
            // Filter sizes that match the view's aspect ratio within tolerance, pick largest pixel count
            val viewAspect = previewSize.width.toFloat() / previewSize.height
            // The tolerance compares width-over-height ratios directly, so a portrait-shaped
            // supported size such as 1080x1920 never matches a landscape view ratio.
            minResolution = supportedSizes
                .filter { size ->
                    val supportedAspect = size.width.toFloat() / size.height
                    abs(supportedAspect - viewAspect) < ASPECT_TOLERANCE
                }
                .maxByOrNull { it.width * it.height }
                ?: Size(previewSize.width, previewSize.height)
        } else if (minResolution == null || minResolution.width >= previewSize.width && minResolution.height >= previewSize.height) {
            // use the view size when it fits within the limit
            minResolution = previewSize
        }

        // Both lookups use pixel area, and both throw on an empty array.
        val minSupportedResolution = getMinResolution(supportedSizes)
        val maxSupportedResolution = getMaxResolution(supportedSizes)
        // The chosen size is clamped by area between the smallest and largest supported sizes.
        // Example: 1920x1080 within supported 640x480..4000x3000 stays as it is. The maximum
        // resolution is always the largest supported size.
        val maxResolution = if (minResolution.height * minResolution.width > maxSupportedResolution.height * maxSupportedResolution.width) {
            setMaxResolution(maxSupportedResolution)
            maxSupportedResolution
        } else if (minResolution.height * minResolution.width < minSupportedResolution.height * minSupportedResolution.width) {
            setMaxResolution(maxSupportedResolution)
            minSupportedResolution
        } else {
            setMaxResolution(maxSupportedResolution)
            minResolution
        }
        // setDefaultResolution is a restricted CameraX builder option, hence the RestrictedApi
        // suppression on this function.
        setDefaultResolution(maxResolution)
        // A square view has no AspectRatio constant, so a target resolution is set instead of a
        // target aspect ratio.
        if (previewSize.width == previewSize.height) {
            // 1:1 has no AspectRatio target, so a target resolution is used instead
            setTargetResolution(Size(maxResolution.width, maxResolution.height))
        } else {
            setTargetAspectRatio(getAspectRatioType())
        }
    }

    /**
     * minBy throws NoSuchElementException on an empty array, so callers need at least one
     * supported size.
     */
    private fun getMinResolution(supportedSizes: Array<Size>) = supportedSizes.minBy { it.height * it.width }
    private fun getMaxResolution(supportedSizes: Array<Size>) = supportedSizes.maxBy { it.height * it.width }

    /**
     * A square view ends up with 4:3 here, because a ratio of 1.0 is below the threshold.
     */
    private fun getAspectRatioType(): Int {
        val standardSize = getStandardViewSize()
        // The threshold 5/3 ≈ 1.667 lies between 4:3 (1.333) and 16:9 (1.778), so the comparison
        // splits the two standard ratios.
        return if (standardSize.width.toDouble() / standardSize.height.toDouble() > WIDE_ASPECT_RATIO) {
            AspectRatio.RATIO_16_9
        } else {
            AspectRatio.RATIO_4_3
        }
    }

    /**
     * Returns the view size adjusted to the closest standard aspect ratio:
     * 4:3 (1.33), 16:9 (1.78) or 1:1 (1.00).
     */
    private fun getStandardViewSize(): Size {
        // Uses the measured size, so the result depends on layout having run. onAttachedToWindow
        // waits for that through post.
        val w = measuredWidth
        val h = measuredHeight
        val large = max(w, h)
        val small = min(w, h)
        // The GalleroCameraXView surfaces probably won't always be 16:9 or 4:3.
        // So just pick the standard aspect ratio that best fits the available surface.
        val idealRatios = listOf(RATIO_4_3, RATIO_16_9, RATIO_1_1)
        // Example: 2340 by 1080 has a ratio of 2.167, whose distances to 4:3, 16:9 and 1:1 are
        // 0.83, 0.39 and 1.17, so 16:9 wins.
        val surfaceRatio = large.toDouble() / small
        // The fold starts at 1:1, and a later ratio replaces the best one only when it is strictly
        // closer. On a tie, the earlier candidate stays.
        val idealRatio = idealRatios.fold(RATIO_1_1) { bestRatio, currentRatio ->
            if (abs(currentRatio - surfaceRatio) < abs(bestRatio - surfaceRatio)) {
                currentRatio
            } else {
                bestRatio
            }
        }
        // The height is derived from the long side and truncated. 2340 / 1.7778 = 1316.25 gives
        // 1316.
        return Size(large, (large / idealRatio).toInt())
    }

    /**
     * Unbinds all use cases.
     */
    private fun unbindAllUseCases() {
        // Callers must have an initialized cameraProvider. Clearing preview makes
        // runIfPreviewUnbound treat the camera as unbound.
        cameraProvider.unbindAll()
        preview = null
        imageCapture = null
    }

    /**
     * Handles touch events for tap-to-focus.
     */
    private fun handleTouchFocus(event: MotionEvent) {
        // Only the initial touch of a gesture starts a focus request, so moves and lifts are
        // ignored.
        if (event.action != MotionEvent.ACTION_DOWN || !autoFocusOnTouch) return
        // For the front camera only the indicator position is mirrored. Example: a tap at x = 200
        // on a 1080-wide preview draws at x = 880.
        val (x, y) = if (cameraModule == CameraModule.FRONT) {
            previewView.width - event.x to event.y
        } else {
            event.x to event.y
        }
        showFocusRect(x, y)

        // The metering point is built from the raw touch coordinates, not from the mirrored
        // indicator position.
        var action = meteringPointFactory?.createPoint(event.x, event.y)?.let {
            FocusMeteringAction.Builder(it, FocusMeteringAction.FLAG_AF)
                .addPoint(it, FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(AUTO_CANCEL_SECONDS, TimeUnit.SECONDS)
                .build()
        } ?: return
        // As in autoFocus, no listener is attached when no camera is bound or when the view has
        // been detached.
        val future = camera?.cameraControl?.startFocusAndMetering(action)
        if (captureExecutor.isShutdown) {
            return
        }
        future?.addListener({
            // The future completes off the main thread, so the indicator update is posted to the
            // preview view. A failure or exception shows as red.
            previewView.post {
                try {
                    showFocusResult(future.get().isFocusSuccessful)
                } catch (e: Exception) {
                    logger.logException(e)
                    showFocusResult(false)
                }
            }
        }, captureExecutor)
    }

    /**
     * Mirrors applyScaleType, so the metering factory maps touches with the same scaling the
     * preview shows.
     */
    private fun CameraPreviewMode.toScaleType(): PreviewView.ScaleType {
        return when (this) {
            CameraPreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
            CameraPreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
        }
    }

    /**
     * Keeps the polygon view layout in sync with the camera preview size.
     * The polygon view is searched among own children first, then among the parent's children.
     */
    private fun updatePolygonLayout(previewSize: Size) {
        // This view's own children are searched before its siblings, and the first BasePolygonView
        // found is used.
        val polygonView = (
            this.children.firstOrNull { it is BasePolygonView }
                ?: (parent as? ViewGroup)?.children?.firstOrNull { it is BasePolygonView }
            ) ?: return
        polygonView.layoutPolygon(this, previewSize)
    }

    /**
     * Centres the view over the scaled preview with equal margins on opposite sides. Its
     * layoutParams must be FrameLayout.LayoutParams, or the cast throws.
     */
    private fun View.layoutPolygon(container: View, previewSize: Size) {
        val scale = when (previewMode) {
            CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(container, previewSize)
            CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(container, previewSize)
        }
        // Example: a 1080x1920 container with scale (1, 0.9) gives a scaled height of 1728, a
        // vertical offset of 96 and a horizontal offset of 0.
        val scaledWidth = container.measuredWidth * scale.first
        val scaledHeight = container.measuredHeight * scale.second
        val offsetX = ((container.measuredWidth - scaledWidth) / 2).toInt()
        val offsetY = ((container.measuredHeight - scaledHeight) / 2).toInt()
        val layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = offsetX
            rightMargin = offsetX
            topMargin = offsetY
            bottomMargin = offsetY
        }
        this.layoutParams = layoutParams
    }

    /**
     * Resolve the finder overlay view by id in the parent, falling back to the parent's parent.
     */
    private fun getFinderView(): IFinderView? {
        // The finder id is searched in the parent's subtree first, then in the grandparent's
        // subtree. A view that is not an IFinderView yields null.
        val parentViewGroup = parent as? ViewGroup ?: return null
        val found = parentViewGroup.findViewById<View>(finderViewId)
            ?: (parentViewGroup.parent as? ViewGroup)?.findViewById<View>(finderViewId)
            ?: return null

        return found as? IFinderView
    }

    /**
     * Notify finder overlay view of actual camera buffer dimensions for coordinate mapping.
     */
    private fun updateFinderPreviewSize(previewSize: Size) {
        // Without a parent, the finder cannot be found and the update is skipped.
        if (parent != null) {
            val finderView = getFinderView()
            finderView?.setCameraParameters(
                previewSize.width,
                previewSize.height,
                previewMode,
            )
        }
    }

    /**
     * Normalized [0..1] camera-buffer rect that the preview view displays.
     *
     * In FIT_IN mode the full buffer is shown, so this returns (0,0,1,1).
     */
    private fun computePreviewRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF {
        // FILL_IN scales the buffer to cover the view and crops the overflow. The returned rect is
        // the part of the buffer that stays visible.
        return if (previewMode == CameraPreviewMode.FIT_IN) {
            RectF(0f, 0f, 1f, 1f)
        } else {
            val vw = measuredWidth
            val vh = measuredHeight
            val scaleY = vh / previewHeight.toDouble()
            val scaleX = vw / previewWidth.toDouble()
            val scaledH: Int
            val scaledW: Int
            // The larger scale is the one that covers both view sides.
            if (scaleY > scaleX) {
                scaledH = vh
                scaledW = (previewWidth * scaleY).toInt()
            } else {
                scaledW = vw
                scaledH = (previewHeight * scaleX).toInt()
            }
            // Example: a 1080x1920 view over a 1080x1440 buffer gives scaleY 1.333, so the scaled
            // size is 1440x1920 with an xOffset of 180. The result is (0.125, 0, 0.875, 1).
            val xOffset = (scaledW - vw) / 2
            val yOffset = (scaledH - vh) / 2
            val top = yOffset / scaledH.toFloat()
            val left = xOffset / scaledW.toFloat()
            val bottom = (scaledH - yOffset) / scaledH.toFloat()
            val right = (scaledW - xOffset) / scaledW.toFloat()
            RectF(left.clamp01(), top.clamp01(), right.clamp01(), bottom.clamp01())
        }
    }

    /**
     * Returns the crop rectangle in normalized [0..1] coordinates relative to the visible
     * camera sensor buffer, for the current finder overlay view position/size.
     */
    private fun getFinderRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF? {
        // Runs on the frame thread for every frame. With no parent or no visible finder the whole
        // frame is offered without a crop.
        if (parent == null) return null
        // Only a FinderOverlayView provides the padding insets used below. Any other IFinderView
        // gives no crop.
        val finderView = getFinderView() as? FinderOverlayView
        if (finderView != null && finderView.visibility == View.VISIBLE) {
            // The finder's parent is used as the frame of reference. Its measured size stands in
            // for the displayed preview area.
            return (finderView.parent as ViewGroup).run {
                val fw = measuredWidth
                val fh = measuredHeight
                val boundsRect = Rect()
                finderView.getDrawingRect(boundsRect)
                // Converts the finder's drawing bounds into its parent's coordinates, and the
                // padding then shrinks them inward.
                offsetDescendantRectToMyCoords(finderView, boundsRect)
                val paddedBoundsRect = Rect(
                    boundsRect.left + finderView.overlayLeftPadding,
                    boundsRect.top + finderView.overlayTopPadding,
                    boundsRect.right - finderView.overlayRightPadding,
                    boundsRect.bottom - finderView.overlayBottomPadding,
                )
                val scaleY = fh / previewHeight.toDouble()
                val scaleX = fw / previewWidth.toDouble()
                val scaledH: Int
                val scaledW: Int
                val isFillIn = previewMode == CameraPreviewMode.FILL_IN
                // FILL_IN uses the larger scale, so the buffer covers the frame. FIT_IN uses the
                // smaller scale, so the buffer fits inside it.
                if (if (isFillIn) scaleY > scaleX else !(scaleY > scaleX)) {
                    scaledH = fh
                    scaledW = (previewWidth * scaleY).toInt()
                } else {
                    scaledW = fw
                    scaledH = (previewHeight * scaleX).toInt()
                }
                // In FIT_IN the offsets can be negative, which shifts the finder into the
                // letterbox before the result is clamped.
                val xOffset = (scaledW - fw) / 2
                val yOffset = (scaledH - fh) / 2
                // Example: a FILL_IN 1080x1920 parent over a 1080x1440 buffer, with a padded
                // finder at (100, 500)-(980, 1100), gives about (0.194, 0.260, 0.806, 0.573).
                val top = (yOffset + paddedBoundsRect.top) / scaledH.toFloat()
                val left = (xOffset + paddedBoundsRect.left) / scaledW.toFloat()
                val bottom = (yOffset + paddedBoundsRect.bottom) / scaledH.toFloat()
                val right = (xOffset + paddedBoundsRect.right) / scaledW.toFloat()
                RectF(
                    left.clamp01(),
                    top.clamp01(),
                    right.clamp01(),
                    bottom.clamp01(),
                )
            }
        } else {
            return null
        }
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private fun Float.clamp01(): Float = when {
        this < 0 -> 0f
        this > 1f -> 1f
        else -> this
    }

    /**
     * Forwards analysis frames to the registered frame handlers.
     */
    private inner class FrameAnalyzer : ImageAnalysis.Analyzer {

        /**
         * The analyzer lets at most one frame be in flight. analyze converts each image on
         * analyzerExecutor, and dispatchFrame offers the result to the handlers on frameExecutor.
         */
        private val frameHandlers = mutableSetOf<FrameHandler>()

        /**
         * Incremented when a frame is accepted, and decremented on every exit from dispatchFrame
         * or when the frame executor is shut down.
         */
        private val pendingFrames = AtomicInteger(0)

        /**
         * Reads the set without taking its lock.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : FrameHandler> getFrameHandler(clazz: Class<T>): T? = frameHandlers.firstOrNull {
            it.javaClass == clazz
        } as? T

        fun addHandler(frameHandler: FrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        fun removeHandler(frameHandler: FrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }

        @SuppressLint("RestrictedApi")
        override fun analyze(image: ImageProxy) {
            // Every image that is not used must still be closed. Otherwise CameraX stops
            // delivering new analysis images.
            if (isBusy() || frameHandlers.isEmpty()) {
                image.close()
                return
            }

            pendingFrames.incrementAndGet()

            // Front camera frames are offset by 180°
            val imageOrientation = if (cameraModule == CameraModule.FRONT) {
                (image.imageInfo.rotationDegrees + 180) % 360
            } else {
                image.imageInfo.rotationDegrees
            }

            // The dimensions are read before close, because the proxy must not be used after it is
            // closed.
            val imageWidth = image.width
            val imageHeight = image.height
            // The image is copied out as NV21 and closed right away, so the camera buffer is
            // released before mirroring and dispatch run.
            var frameBytes = PreviewImageUtil.convertYUV420toNV21Fast(image)
            image.close()

            // Example: a front frame reported at 270 degrees is given an orientation of 90 and
            // then mirrored along the axis that matches that value.
            if (cameraModule == CameraModule.FRONT) {
                frameBytes = mirrorFrame(
                    frame = frameBytes,
                    frameWidth = imageWidth,
                    frameHeight = imageHeight,
                    imageOrientation = imageOrientation,
                )
            }
            // Releases the in-flight slot when the frame cannot be handed on, so a reattached view
            // can accept frames again.
            if (frameExecutor.isShutdown) {
                pendingFrames.decrementAndGet()
                return
            }
            frameExecutor.execute {
                dispatchFrame(imageOrientation, imageWidth, imageHeight, frameBytes)
            }
        }

        /**
         * Example: while one frame is waiting on frameExecutor, every new image is closed unused.
         */
        fun isBusy(): Boolean {
            return pendingFrames.get() >= 1
        }

        /**
         * Mirrors the front-camera frame.
         */
        private fun mirrorFrame(frame: ByteArray, frameWidth: Int, frameHeight: Int, imageOrientation: Int): ByteArray {
            // NV21 is decoded to a bitmap, flipped, and re-encoded. The output keeps the input
            // width and height.
            val bitmap = PreviewImageUtil.convertNV21ToBitmap(frame, frameWidth, frameHeight, 0)
            val matrix = Matrix()
            // Orientations 0 and 180 flip vertically in buffer space, 90 and 270 flip
            // horizontally, and any other value flips vertically.
            when (imageOrientation) {
                0, 180 -> matrix.preScale(1f, -1f)
                90, 270 -> matrix.preScale(-1f, 1f)
                else -> matrix.preScale(1f, -1f)
            }
            // Both bitmaps are recycled once the flipped bytes exist.
            val flipped = Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight, matrix, true)
            val flippedBytes = CameraImageUtils.bitmapToNv21(flipped, frameWidth, frameHeight)
            bitmap.recycle()
            flipped.recycle()
            return flippedBytes
        }

        private fun dispatchFrame(
            imageOrientation: Int,
            imageWidth: Int,
            imageHeight: Int,
            finalFrame: ByteArray,
        ) {
            // Example: a 1920x1080 frame at 90 degrees becomes 1080x1920, and at 0 degrees it
            // stays 1920x1080. The finder crop and the visible rect are computed in this upright
            // space.
            val (correctedPreviewWidth, correctedPreviewHeight) = if (imageOrientation == 0 || imageOrientation == 180) {
                maxOf(imageWidth, imageHeight) to minOf(imageWidth, imageHeight)
            } else {
                minOf(imageWidth, imageHeight) to maxOf(imageWidth, imageHeight)
            }
            val finderOverlayRect = getFinderRect(correctedPreviewWidth, correctedPreviewHeight, previewMode)
            val updatedPreviewRect = computePreviewRect(correctedPreviewWidth, correctedPreviewHeight, previewMode)
            var finderOverlayRectPixels: Rect? = null
            // The pixel rect is in upright-frame coordinates and is handed to every handler with
            // the raw frame.
            if (finderOverlayRect != null) {
                val pixels = Rect(
                    (correctedPreviewWidth * finderOverlayRect.left).toInt(),
                    (correctedPreviewHeight * finderOverlayRect.top).toInt(),
                    (correctedPreviewWidth * finderOverlayRect.right).toInt(),
                    (correctedPreviewHeight * finderOverlayRect.bottom).toInt(),
                )
                finderOverlayRectPixels = pixels
                // A finder rect outside the frame or with no area skips the frame for every
                // handler, after logging and releasing the in-flight slot.
                if (pixels.left < 0 || pixels.left > correctedPreviewWidth ||
                    pixels.top < 0 || pixels.top > correctedPreviewHeight ||
                    pixels.right < 0 || pixels.right > correctedPreviewWidth ||
                    pixels.bottom < 0 || pixels.bottom > correctedPreviewHeight ||
                    pixels.width() <= 0 || pixels.height() <= 0
                ) {
                    logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                    pendingFrames.decrementAndGet()
                    return
                }
                // The corners are normalized and run clockwise from the top-left.
                finderPolygonPoints = listOf(
                    PointF(finderOverlayRect.left, finderOverlayRect.top),
                    PointF(finderOverlayRect.right, finderOverlayRect.top),
                    PointF(finderOverlayRect.right, finderOverlayRect.bottom),
                    PointF(finderOverlayRect.left, finderOverlayRect.bottom),
                )
            } else {
                finderPolygonPoints = emptyList()
            }
            // Handlers are offered the frame in insertion order, since mutableSetOf keeps it. The
            // first processFrame that returns true keeps the frame from every later handler. They
            // are copied under the lock that add and remove take, so a change on the UI thread
            // meanwhile leaves this loop alone.
            var previewFrameConsumed = false
            synchronized(frameHandlers) { frameHandlers.toList() }.forEach { handler ->
                if (!previewFrameConsumed) {
                    previewFrameConsumed = handler.processFrame(
                        FrameHandler.Frame(
                            finalFrame,
                            imageWidth,
                            imageHeight,
                            imageOrientation,
                            finderOverlayRectPixels,
                            updatedPreviewRect,
                            defaultInnerThreshold,
                            defaultOuterThreshold,
                        ),
                    )
                }
            }
            // Released only after every handler has returned, so frames that arrive meanwhile are
            // dropped instead of queued.
            pendingFrames.decrementAndGet()
        }
    }

    /**
     * Translates lifecycle events into camera callbacks: ON_START calls onResume and ON_STOP calls
     * onPause.
     */
    inner class CameraStateCallbackWrapper(
        val callback: CameraStateCallback,
    ) : LifecycleEventObserver {

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> callback.onResume()
                Lifecycle.Event.ON_STOP -> callback.onPause()
                // On destroy the wrapper detaches itself from the lifecycle. Its entry in
                // stateCallbackWrappers is removed only by removeCameraStateCallback.
                Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                else -> Unit
            }
        }
    }

    /**
     * Updates the capture and analysis target rotation from the device orientation
     * while the orientation is locked.
     */
    private inner class OrientationListener(context: Context?) :
        OrientationEventListener(context, SensorManager.SENSOR_DELAY_FASTEST) {

        /**
         * Updates the target rotation of ImageCapture and ImageAnalysis from the device's physical
         * orientation. The constructor starts it disabled. lastOrientation is -1 when no rotation
         * has been applied yet, so the first valid reading always applies.
         */
        var lastOrientation = -1

        /**
         * Mirrors whether the sensor listener is registered. Only enable and disable change it.
         */
        var isListening = false
            private set

        init {
            // Sensor events start only when a bind enables the listener.
            disable()
        }

        override fun onOrientationChanged(orientation: Int) {
            // Readings are ignored before a camera is bound, on devices without orientation
            // detection, and when the device lies flat.
            if (camera == null || !canDetectOrientation() || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return
            }
            val roundedOrientation = roundOrientation(orientation)
            // Only a change of quadrant updates the use cases, so jitter inside a quadrant is
            // ignored.
            if (roundedOrientation != lastOrientation) {
                // Device degrees and Surface rotations run in opposite directions, so 90 maps to
                // ROTATION_270 and 270 maps to ROTATION_90. Example: a reading of 85 rounds to 90
                // and gives ROTATION_270.
                val rotation = when (roundedOrientation) {
                    90 -> Surface.ROTATION_270
                    180 -> Surface.ROTATION_180
                    270 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                logger.d(TAG, "Rotation changed: $rotation")
                // The preview keeps its display-based rotation; only capture and analysis follow
                // the device.
                imageCapture?.targetRotation = rotation
                imageAnalysis?.targetRotation = rotation
                lastOrientation = roundedOrientation
            }
        }

        override fun enable() {
            isListening = true
            super.enable()
        }

        override fun disable() {
            isListening = false
            super.disable()
        }

        /**
         * Called on attach so the first reading after reattaching always applies.
         */
        fun resetOrientation() {
            lastOrientation = -1
        }

        /** Snaps the raw orientation to the nearest right angle within 45 degrees, 0 otherwise. */
        private fun roundOrientation(rotation: Int): Int {
            // Example: 46 rounds to 90 and 44 rounds to 0. 315 is exactly 45 from 270, fails the
            // strict test and falls back to 0.
            for (angle in ORIENTATION_ANGLES) {
                if (abs(rotation - angle) < 45) {
                    return angle
                }
            }
            return 0
        }
    }

    /**
     * Shared constants for capture quality, focus indicator timing, aspect-ratio choice and
     * orientation rounding.
     */
    companion object {
        private const val TAG = "GalleroCameraXView"
        /**
         * 100 is the highest JPEG quality setting that ImageCapture accepts.
         */
        private const val JPEG_QUALITY = 100
        private const val FOCUS_INDICATOR_DELAY_MS = 1000
        /**
         * Half the side of the focus square in pixels, which is also the radius of the drawn
         * circle.
         */
        private const val FOCUS_RECT_HALF_SIZE = 75
        /**
         * Focus and metering actions started here are cancelled automatically after this many
         * seconds.
         */
        private const val AUTO_CANCEL_SECONDS = 5L
        private const val FROZEN_FADE_DURATION_MS = 250L
        /**
         * The split between 4:3 and 16:9 when a width-over-height ratio is classified.
         */
        private const val WIDE_ASPECT_RATIO = 5.0 / 3.0
        /**
         * The absolute difference in width-over-height ratio allowed when Max matches supported
         * sizes to the view.
         */
        private const val ASPECT_TOLERANCE = 0.05
        private const val RATIO_16_9 = 16.0 / 9.0
        private const val RATIO_4_3 = 4.0 / 3.0
        private const val RATIO_1_1 = 1.0
        /**
         * Compared ignoring case against Build.MANUFACTURER in getImplementationMode.
         */
        private const val XIAOMI_MANUFACTURER = "Xiaomi"
        /**
         * The right angles that roundOrientation snaps to, checked in this order.
         */
        private val ORIENTATION_ANGLES = intArrayOf(0, 90, 180, 270)
    }
}
