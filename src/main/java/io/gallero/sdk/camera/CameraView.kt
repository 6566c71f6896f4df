/*
 * Shows a legacy android.hardware.Camera preview and adds touch and continuous autofocus, pinch
 * and programmatic zoom, finder-overlay geometry and a frame-distribution pipeline on top of the
 * base it extends. onResume must run before startPreview, startPreviewSync or stopPreview take
 * effect. startPreviewSync writes capture, focus-area and zoom parameters, starts frame callbacks
 * and posts finder layout updates. Autofocus state is kept in focusInProgress, lastFocusTime,
 * focusRect and the paint colour, and is shared by touch handling, the focus callbacks and drawing
 * on the UI thread. Each preview frame goes to the inner FrameDispatcher, which works out finder
 * and visible regions as fractions of the oriented preview, hands the frame to the registered
 * FrameHandlers on one worker thread, and then returns its buffer.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.children

import io.gallero.sdk.base.R
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.scanbotsdkcamera.PictureTransaction
import io.gallero.sdk.scanbotsdkcamera.ZoomTask
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils

import java.util.LinkedHashSet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

import com.commonsware.cwac.camera.a

class CameraView(context: Context) : a(context) {

    /**
     * Set only in onCameraOpen. The zoom and shutter-sound runnables copy it into a local and do
     * nothing while it is null.
     */
    private var camera: Camera? = null

    /**
     * This queue is separate from the View's own post queue, and continuousFocusRunnable can sit
     * in either, which is why onPause removes it from both.
     */
    private val handler = Handler()
    private val continuousFocusRunnable = Runnable { continuousFocus() }

    /**
     * Wall-clock milliseconds of the last successful autofocus. onAutoFocus resets it to 0 after a
     * failure, so the 3 s throttle in autoFocus lets the next attempt through at once.
     */
    private var lastFocusTime = 0L

    private var touchPoints: List<PointF> = listOf()
    private var autoFocusOnTouch = true
    /**
     * True from the moment autoFocus writes its focus parameters until onAutoFocus or
     * cancelAutoFocus runs. While it is true, isAutoFocusAvailable returns false, which blocks
     * both tap focus and a second autoFocus.
     */
    private var focusInProgress = false
    private var resumed = false

    /**
     * Stroke paint for the tap-focus square. Its colour also acts as state for showFocusResult:
     * white means a result is awaited, any other colour means a result is already on screen.
     */
    private val finderPaint = Paint()

    /**
     * Tap-focus square in view pixels, 150 px on a side. It drives both the square that is drawn
     * and the focus area sent to the camera, and startPreviewSync clears it.
     */
    private var focusRect: Rect? = null
    private val previewBuffer = FrameDispatcher()

    private val logger = LoggerProvider.logger

    companion object {
        const val CONTINUOUS_FOCUS_INTERVAL_MS = 5000
        const val AUTOFOCUS_THROTTLE_MS = 3000
        const val FOCUS_RECT_HIDE_DELAY_MS = 1000
        const val INITIAL_SCHEDULE_DELAY_MS = 1000
        /**
         * Used in two units: view pixels for the tap square in startTouchFocus, and camera area
         * coordinates for the default centred area in getAreas.
         */
        const val FOCUS_RECT_HALF_SIZE = 75
        const val MAX_FOCUS_AREA_COORD = 1000
        const val MIN_FOCUS_AREA_COORD = -1000
        /**
         * toCameraCoordinate spans 2 × this value, which maps a 0..1 fraction onto the -1000..1000
         * area range of the Camera API.
         */
        const val FOCUS_AREA_SCALE = 1000
        const val SCENE_MODE_TEXT = "text"
        /**
         * FrameDispatcher rejects a frame, and hands its buffer straight back, while the in-flight
         * count is at or above this value.
         */
        const val MAX_FRAMES_IN_PROCESSING = 1
    }

    interface AutofocusCallback {
        fun onAutoFocusCompleted()

        companion object {
            // A no-op instance, so autofocusCallback never needs a null check; the setter maps
            // null to it.
            val NULL: AutofocusCallback = object : AutofocusCallback {
                override fun onAutoFocusCompleted() {}
            }
        }
    }

    private var autofocusCallback: AutofocusCallback = AutofocusCallback.NULL

    fun setAutofocusCallback(autofocusCallback: AutofocusCallback?) {
        logger.logMethod()
        this.autofocusCallback = autofocusCallback ?: AutofocusCallback.NULL
    }

    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL

    fun setCameraOpenCallback(callback: CameraOpenCallback?) {
        logger.logMethod()
        cameraOpenCallback = callback ?: CameraOpenCallback.NULL
    }

    init {
        finderPaint.color = resources.getColor(android.R.color.white)
        finderPaint.style = Paint.Style.STROKE
        finderPaint.strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
        finderPaint.isAntiAlias = true
    }

    /**
     * Pixel sizes read from dimension resources and passed unchanged into every
     * FrameHandler.Frame.
     */
    private val innerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
    private val outerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)
    private var finderViewId: Int = View.NO_ID

    private val pinchToZoomEnabled = AtomicBoolean(true)

    /**
     * A fraction of maxZoom in 0..1, or -1 while it has never been set. startPreviewSync
     * re-applies it through applyOpticalZoom only once it is set.
     */
    private var opticalZoomLevel = -1f

    @Deprecated("use setNormalizedZoomValue instead")
    fun setOpticalZoomLevel(zoomLevel: Float) {
        opticalZoomLevel = zoomLevel
        // View.getHandler returns null while the view is detached; the level is then only stored
        // and takes effect at the next startPreviewSync. Example: maxZoom 30 and level 0.52 give
        // 15.6, which toInt truncates to index 15.
        getHandler()?.post(Runnable {
            val c = camera
            if (c != null) {
                try {
                    val param = c.parameters
                    val current = param.zoom
                    val newLevel = (param.maxZoom * opticalZoomLevel).toInt()
                    if (newLevel != current) {
                        val zoomTask: ZoomTask = zoomTo(newLevel)
                        // The completion callback fetches the camera's parameters again and passes
                        // them to setCameraParametersSync.
                        zoomTask.completionCallback = Runnable { setCameraParametersSync(c.parameters) }
                        zoomTask.start()
                    }
                } catch (e: RuntimeException) {
                    logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                }
            }
        })
    }

    /**
     * Requested magnification as a multiple, e.g. 2.5, or -1 while unset. calcZoomIndex reads this
     * field rather than taking it as an argument.
     */
    private var absoluteZoomValue = -1f

    fun setAbsoluteZoomValue(zoom: Float) {
        absoluteZoomValue = zoom
        getHandler()?.post(Runnable {
            val c = camera
            if (c != null) {
                try {
                    val param = c.parameters
                    // zoomRatios are in hundredths in the Camera API, so 250 means 2.5x. The
                    // integer division truncates: a top ratio of 350 gives a max factor of 3.
                    val current = param.zoomRatios[param.zoom]
                    val maxScaleFactor = param.zoomRatios[param.maxZoom] / 100
                    val minScaleFactor = param.zoomRatios[0] / 100

                    // Brings the multiple onto the zoomRatios scale: 2.5 becomes 250.
                    val zoomAsCameraStep = absoluteZoomValue * 100

                    val newLevel = calcZoomIndex(minScaleFactor, maxScaleFactor, param, param.zoomRatios, zoomAsCameraStep)
                    if (newLevel == current) {
                        return@Runnable
                    }

                    if (param.isZoomSupported) {
                        if (param.isSmoothZoomSupported) {
                            c.startSmoothZoom(newLevel)
                        } else {
                            param.zoom = newLevel
                        }
                        val zoomTask: ZoomTask = zoomTo(newLevel)
                        zoomTask.completionCallback = Runnable { setCameraParametersSync(c.parameters) }
                        zoomTask.start()
                    }
                } catch (e: RuntimeException) {
                    logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                }
            }
        })
    }

    private var zoomRange = ZoomRange()

    private var scaleDetector: ScaleGestureDetector? = null

    /**
     * Runs on attach and whenever pinch zoom is toggled. Disabling drops the detector; enabling
     * builds one only if none exists, so repeated calls keep the same listener.
     */
    private fun initScaleDetector() {
        if (!pinchToZoomEnabled.get()) {
            scaleDetector = null
            return
        }

        if (scaleDetector == null) {
            val scaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val scaleFactor = detector.scaleFactor
                    getHandler()?.post(Runnable {
                        val c = camera
                        if (c != null) {
                            try {
                                val param = c.parameters
                                val current = param.zoom
                                val currentScale = param.zoomRatios[current]

                                // The pinch factor scales the current ratio, and reduce picks the
                                // listed ratio nearest to the result; on a tie the later ratio
                                // wins. Example: ratios 100,150,200,300, current 200 and factor
                                // 1.2 give 240, whose nearest ratio is 200 (distance 40 against
                                // 60), so nothing changes.
                                val newScale = currentScale * scaleFactor
                                val newLevel = param.zoomRatios.reduce { acc, i -> if (abs(newScale.toInt() - acc) < abs(newScale.toInt() - i)) acc else i }

                                // The range bounds are fractions of maxZoom, turned into indices
                                // and then into ratios. maxZoom 30 with a range of 0.2..0.8 gives
                                // indices 6 and 24.
                                val minScale = param.zoomRatios[(param.maxZoom * this@CameraView.zoomRange.minZoomRatio).toInt()]
                                val maxScale = param.zoomRatios[(param.maxZoom * this@CameraView.zoomRange.maxZoomRatio).toInt()]

                                val boundedScale =
                                        min(maxScale,
                                                max(minScale, newLevel))

                                if (boundedScale != currentScale) {
                                    // indexOf maps the clamped ratio back to a zoom index; if
                                    // ratios repeat, it takes the first.
                                    val zoomTask: ZoomTask = zoomTo(param.zoomRatios.indexOf(boundedScale))
                                    zoomTask.completionCallback = Runnable { setCameraParametersSync(c.parameters) }
                                    zoomTask.start()
                                }
                            } catch (e: RuntimeException) {
                                logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                            }
                        }
                    })
                    // Returning true marks the event as handled for ScaleGestureDetector, so each
                    // scaleFactor is relative to the previous onScale. That fits the step above,
                    // which multiplies by the ratio currently set.
                    return true
                }
            }
            scaleDetector = ScaleGestureDetector(context, scaleListener)
        }
    }

    /**
     * Focus and metering use the same single area. Each list is set only if the device supports at
     * least one area of that kind.
     */
    private fun applyFocusAreas(parameters: Camera.Parameters) {
        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = getAreas()
        }

        if (parameters.maxNumMeteringAreas > 0) {
            parameters.meteringAreas = getAreas()
        }
    }

    /**
     * The tap square takes precedence. Without it, touchPoints are used, and otherwise a 150×150
     * area at the centre of the -1000..1000 frame.
     */
    private fun getAreas(): List<Camera.Area> {
        val areaRect =
                if (focusRect != null) {
                    // The square's pixels divided by the view size give 0..1 fractions. Example:
                    // in a 1000×2000 view, a tap at (500,1000) gives the square 425..575 ×
                    // 925..1075, which maps to the camera rect (-150,-75,150,75).
                    Rect(
                            toCameraCoordinate(focusRect!!.left.toFloat() / width),
                            toCameraCoordinate(focusRect!!.top.toFloat() / height),
                            toCameraCoordinate(focusRect!!.right.toFloat() / width),
                            toCameraCoordinate(focusRect!!.bottom.toFloat() / height))
                } else if (touchPoints.isNotEmpty()) {
                    val minX = touchPoints.map { it.x }.fold(1f, { acc, i -> min(i, acc) })
                    val maxX = touchPoints.map { it.x }.fold(0f, { acc, i -> max(i, acc) })
                    val minY = touchPoints.map { it.y }.fold(1f, { acc, i -> min(i, acc) })
                    val maxY = touchPoints.map { it.y }.fold(0f, { acc, i -> max(i, acc) })

                    val centerX = (maxX - minX) / 2
                    Rect(
                            toCameraCoordinate(centerX - 0.075f),
                            toCameraCoordinate(minY),
                            toCameraCoordinate(centerX + 0.075f),
                            toCameraCoordinate(maxY))
                } else {
                    Rect(
                            -FOCUS_RECT_HALF_SIZE,
                            -FOCUS_RECT_HALF_SIZE,
                            FOCUS_RECT_HALF_SIZE,
                            FOCUS_RECT_HALF_SIZE)
                }

        // 1000 is the top of the Camera.Area weight range of 1..1000.
        val meteringArea = Camera.Area(areaRect, 1000)
        return ArrayList<Camera.Area>().apply {
            add(meteringArea)
        }
    }

    /**
     * Example: 0.25 maps to -500 and 0.5 to 0, while 1.2 gives 1400 and is clamped to 1000.
     */
    private fun toCameraCoordinate(coordinate: Float): Int {
        val toCameraCoord: Int = (MIN_FOCUS_AREA_COORD + coordinate * FOCUS_AREA_SCALE * 2).roundToInt()
        return min(MAX_FOCUS_AREA_COORD, max(MIN_FOCUS_AREA_COORD, toCameraCoord)) // make sure coord is normalized
    }

    /**
     * Does nothing without a tap square. If a result colour is already showing, the square is
     * hidden at once by alpha 0. From white, it turns green or red and hides after
     * FOCUS_RECT_HIDE_DELAY_MS, unless a new tap has set it back to white in the meantime.
     */
    private fun showFocusResult(success: Boolean) {
        if (focusRect == null) return

        if (finderPaint.color != Color.WHITE) {
            finderPaint.alpha = 0
            invalidate()
        } else {
            finderPaint.color = ContextCompat.getColor(context, if (success) {
                android.R.color.holo_green_light
            } else {
                android.R.color.holo_red_light
            })
            invalidate()

            postDelayed({
                if (finderPaint.color != Color.WHITE) {
                    finderPaint.alpha = 0
                    invalidate()
                }
            }, FOCUS_RECT_HIDE_DELAY_MS.toLong())
        }
    }

    /**
     * Setting the colour to white also restores full alpha after an earlier hide, so the next
     * result counts as fresh. autoFocus runs later on the UI queue and may still be throttled.
     */
    private fun startTouchFocus(event: MotionEvent) {
        finderPaint.color = resources.getColor(android.R.color.white)
        focusRect = with(event) {
            Rect((x - FOCUS_RECT_HALF_SIZE).toInt(),
                    (y - FOCUS_RECT_HALF_SIZE).toInt(),
                    (x + FOCUS_RECT_HALF_SIZE).toInt(),
                    (y + FOCUS_RECT_HALF_SIZE).toInt())
        }
        invalidate()
        autoFocus()
    }

    fun updateTextureTransform() {
        // Only a TextureView-backed preview gets the transform, and the parent is the container
        // whose measured size is used.
        if (previewStrategy.a() != null && previewStrategy.a() is TextureView) {
            val view = parent as View
            applyTextureTransform(view, previewStrategy.a() as TextureView)
        }
    }

    // Mirrors the texture horizontally and shifts it back into view.
    private fun applyTextureTransform(containerView: View, textureView: TextureView) {
        val bufferHeight: Int
        val bufferWidth: Int

        // At 0/180, bufferHeight holds the larger preview side and bufferWidth the smaller; at
        // 90/270 it is the reverse. scaleX is therefore always view width over bufferHeight.
        if (displayOrientation == 0 || displayOrientation == 180) {
            bufferHeight = if (previewSize.width < previewSize.height) previewSize.height else previewSize.width
            bufferWidth = if (previewSize.width < previewSize.height) previewSize.width else previewSize.height
        } else {
            bufferHeight = if (previewSize.width > previewSize.height) previewSize.height else previewSize.width
            bufferWidth = if (previewSize.width > previewSize.height) previewSize.width else previewSize.height
        }

        val viewWidth = containerView.measuredWidth
        val viewHeight = containerView.measuredHeight

        val scaleY = viewHeight / bufferWidth.toDouble()
        val scaleX = viewWidth / bufferHeight.toDouble()

        val inverted = needsFlippedScale(scaleY, scaleX)

        // Example: preview 1920×1080 at 90 gives bufferHeight 1080 and bufferWidth 1920. In a
        // 1080×2000 FILL_IN container, scaleY 1.042 is above scaleX 1.0, so the shift is 1080 ×
        // 1.042 ≈ 1125 instead of 1080.
        val shiftX = if (inverted)
            bufferHeight.toDouble() * scaleY
        else
            viewWidth.toDouble()

        val matrix = Matrix()
        matrix.setScale(-1f, 1f)
        matrix.postTranslate(shiftX.toFloat(), 0f)

        textureView.setTransform(matrix)
    }

    /**
     * True for FILL_IN when scaleY > scaleX, or for FIT_IN when scaleY < scaleX.
     */
    private fun needsFlippedScale(scaleY: Double, scaleX: Double) =
            ((cameraHost as CameraHost).previewMode == CameraPreviewMode.FILL_IN) && (scaleY > scaleX) ||
                    ((cameraHost as CameraHost).previewMode == CameraPreviewMode.FIT_IN) && (scaleY < scaleX)

    /**
     * Goes through the View queue, so continuous focus starts one second after startPreviewSync
     * unless onPause removes it.
     */
    private fun scheduleContinuousFocus() {
        postDelayed(continuousFocusRunnable, INITIAL_SCHEDULE_DELAY_MS.toLong())
    }

    /**
     * Unlike setOpticalZoomLevel, this changes the parameters that startPreviewSync is preparing.
     * It does nothing before a level is set or before the camera has opened.
     */
    private fun applyOpticalZoom(parameters: Camera.Parameters) {
        if (opticalZoomLevel == -1f) {
            return
        }
        val c = camera ?: return

        val current = parameters.zoom
        val level = (parameters.maxZoom * opticalZoomLevel).toInt()
        applyZoomLevel(level, current, parameters, c)
    }

    private fun applyAbsoluteZoom(parameters: Camera.Parameters) {
        if (absoluteZoomValue == -1f) {
            return
        }
        val c = camera ?: return

        try {
            val current = parameters.zoomRatios[parameters.zoom]
            val maxScaleFactor = parameters.zoomRatios[parameters.maxZoom] / 100
            val minScaleFactor = parameters.zoomRatios[0] / 100

            val zoomAsCameraStep = absoluteZoomValue * 100

            val newLevel = calcZoomIndex(minScaleFactor, maxScaleFactor, parameters, parameters.zoomRatios, zoomAsCameraStep)

            applyZoomLevel(newLevel, current, parameters, c)
        } catch (e: RuntimeException) {
            logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
        }
    }

    /**
     * Either starts a smooth zoom on the camera or writes the index into the parameters, which
     * take effect when the caller writes them. A null current zoom always counts as changed, and
     * nothing happens if zoom is unsupported.
     */
    private fun applyZoomLevel(newZoom: Int, currentZoom: Int?, parameters: Camera.Parameters, c: Camera) {
        if ((currentZoom == null || newZoom != currentZoom) && parameters.isZoomSupported) {
            if (parameters.isSmoothZoomSupported) {
                c.startSmoothZoom(newZoom)
            } else {
                parameters.zoom = newZoom
            }
        }
    }

    /**
     * The picture size comes from the camera host. supportedSceneModes can be null, and the "text"
     * scene mode is set only when the device lists it.
     */
    private fun configureCaptureParameters(parameters: Camera.Parameters) {
        val pictureSize = cameraHost.getPictureSize(null, parameters)
        parameters.setPictureSize(pictureSize.width, pictureSize.height)
        parameters.pictureFormat = ImageFormat.JPEG
        parameters.jpegQuality = 100

        val sceneModes = parameters.supportedSceneModes
        if (sceneModes?.contains(SCENE_MODE_TEXT) == true)
            parameters.sceneMode = SCENE_MODE_TEXT
    }

    private fun updateFinderParameters(previewSize: Camera.Size) {
        if (parent == null || parent.parent == null) {
            return
        }

        if (finderViewId == View.NO_ID) {
            return
        }

        // The finder is searched in the grandparent first and then one level higher. getFinderRect
        // looks only in the grandparent.
        var parent: ViewGroup = parent.parent as? ViewGroup ?: return
        var finderView = parent.findViewById<View>(finderViewId)
        if (finderView == null) {
            parent = parent.parent as? ViewGroup ?: return
            finderView = parent.findViewById(finderViewId) ?: return
        }

        if (finderView !is IFinderView) return

        val previewWidth = previewSize.width
        val previewHeight = previewSize.height
        val displayWidth: Int
        val displayHeight: Int
        // Example: preview 1920×1080 becomes 1920 wide and 1080 tall at 0/180, and 1080 wide and
        // 1920 tall at 90/270.
        if (displayOrientation == 0 || displayOrientation == 180) {
            displayWidth = Math.max(previewWidth, previewHeight)
            displayHeight = Math.min(previewWidth, previewHeight)
        } else {
            displayWidth = Math.min(previewWidth, previewHeight)
            displayHeight = Math.max(previewWidth, previewHeight)
        }
        val previewMode = (cameraHost as CameraHost).previewMode

        finderView.setCameraParameters(
                displayWidth,
                displayHeight,
                previewMode)
    }

    private fun updateFinderViewParameters(previewSize: Size) {
        // The first BasePolygonView among the grandparent's direct children is the one that gets
        // centred; with none, nothing changes.
        val parent = this.parent?.parent as? ViewGroup ?: return
        var polygonView = parent.children.find { it is BasePolygonView }
        if (polygonView == null) return

        centerPolygonView(this, polygonView, previewSize)
    }

    private fun centerPolygonView(container: View, polygonView: View, previewSize: Size) {
        val display = this.display ?: return

        val currentRotation = display.rotation

        var surfaceSize = previewSize
        // Example: a 1920×1080 preview in a 1080×2000 container, when isNaturalPortrait is true
        // for the rotation, is measured as 1080×1920.
        if (ScaleTypeTransform.isNaturalPortrait(context, currentRotation) && !hasSameOrientation(container, previewSize)) {
            surfaceSize = Size(previewSize.height, previewSize.width)
        }

        val scaleInfo = getPreviewScaleInfo(container, surfaceSize)

        val viewWidth = container.measuredWidth
        val viewHeight = container.measuredHeight

        val actualPreviewWidth = viewWidth * scaleInfo.first
        val actualPreviewHeight = viewHeight * scaleInfo.second

        // Each side gets half the gap between the view and the scaled preview. Example: width 1080
        // with a scale of 0.8 gives a preview of 864 px and margins of 108 px.
        val marginWidth = ((viewWidth - actualPreviewWidth) / 2).toInt()
        val marginHeight = ((viewHeight - actualPreviewHeight) / 2).toInt()

        val polygonLayoutParams = (polygonView.layoutParams as FrameLayout.LayoutParams)
        polygonLayoutParams.leftMargin = marginWidth
        polygonLayoutParams.rightMargin = marginWidth
        polygonLayoutParams.topMargin = marginHeight
        polygonLayoutParams.bottomMargin = marginHeight
        polygonView.layoutParams = polygonLayoutParams
    }

    /**
     * A square container or preview counts as landscape.
     */
    private fun hasSameOrientation(container: View, previewSize: Size): Boolean {
        return container.measuredWidth >= container.measuredHeight && previewSize.width >= previewSize.height ||
                container.measuredWidth < container.measuredHeight && previewSize.width < previewSize.height
    }

    private fun getPreviewScaleInfo(container: View, previewSize: Size): Pair<Float, Float> = when ((cameraHost as CameraHost).previewMode) {
        CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(container, previewSize)
        CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(container, previewSize)
    }

    /**
     * Example: ratios 100,150,200,300 give factors 1 and 3. A value of 1.8 becomes step 180; the
     * first ratio above it is 200 at index 2, so index 1 is returned. A value of 0.9 gives 0, and
     * 3.2 gives maxZoom.
     */
    private fun calcZoomIndex(minScaleFactor: Int, maxScaleFactor: Int, parameters: Camera.Parameters, ratios: List<Int>, zoomAsCameraStep: Float): Int {
        if (absoluteZoomValue <= minScaleFactor) {
            return 0
        } else if (absoluteZoomValue >= maxScaleFactor) {
            return parameters.maxZoom
        } else {
            // index of the last zoom ratio that does not exceed the requested step
            val index = ratios.indexOfFirst { scaleFactor -> scaleFactor > zoomAsCameraStep }
            return index - 1
        }
    }

    /**
     * Returns the part of the oriented preview the view shows, as 0..1 fractions. FIT_IN shows all
     * of it. Otherwise the preview is scaled by the larger factor to cover the view, and the
     * overflow is cropped equally on both sides.
     */
    private fun getPreviewVisibleRect(
            previewWidth: Int,
            previewHeight: Int,
            previewMode: CameraPreviewMode): RectF {
        if (previewMode === CameraPreviewMode.FIT_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }

        val width = measuredWidth
        val height = measuredHeight
        val emulatedWidth: Int
        val emulatedHeight: Int
        val scaleY = height / previewHeight.toDouble()
        val scaleX = width / previewWidth.toDouble()

        // Example: a 1080×1440 preview in a 1080×1920 view gives scaleY 1.333 and scaleX 1.0, so
        // the emulated width is 1440 and offsetX is 180. That yields left 0.125 and right 0.875.
        if (scaleY > scaleX) {
            emulatedWidth = (previewWidth * scaleY).toInt()
            emulatedHeight = height
        } else {
            emulatedWidth = width
            emulatedHeight = (previewHeight * scaleX).toInt()
        }

        val offsetX = (emulatedWidth - width) / 2
        val offsetY = (emulatedHeight - height) / 2

        val top = (offsetY.toFloat() / emulatedHeight.toFloat()).coerceIn(0f, 1f)
        val left = (offsetX.toFloat() / emulatedWidth.toFloat()).coerceIn(0f, 1f)
        val bottom = ((emulatedHeight - offsetY).toFloat() / emulatedHeight.toFloat()).coerceIn(0f, 1f)
        val right = ((emulatedWidth - offsetX).toFloat() / emulatedWidth.toFloat()).coerceIn(0f, 1f)

        return RectF(
                left,
                top,
                right,
                bottom
        )
    }

    /**
     * Returns null when there is no finder id, when the finder is not found or when it is not
     * visible, and dispatchFrame then sends no finder rect.
     */
    private fun getFinderRect(
            previewWidth: Int,
            previewHeight: Int,
            previewMode: CameraPreviewMode): RectF? {
        if (parent == null || parent.parent == null) {
            return null
        }

        val parent = parent.parent as? ViewGroup ?: return null

        if (finderViewId == View.NO_ID) {
            return null
        }

        val finderView = parent.findViewById<View>(finderViewId) ?: return null
        if (finderView.visibility == View.VISIBLE) {
            val parentWidth = parent.measuredWidth
            val parentHeight = parent.measuredHeight

            val innerFocusRect = Rect()
            finderView.getDrawingRect(innerFocusRect)
            // Moves the finder's drawing rect from its own coordinates into the grandparent's, the
            // same space the parent size is measured in.
            parent.offsetDescendantRectToMyCoords(finderView, innerFocusRect)

            var paddingLeft = finderView.paddingLeft
            var paddingTop = finderView.paddingTop
            var paddingRight = finderView.paddingRight
            var paddingBottom = finderView.paddingBottom
            // A FinderOverlayView's overlay paddings replace its view paddings, so only the clear
            // window counts.
            if (finderView is FinderOverlayView) {
                paddingLeft = finderView.overlayLeftPadding
                paddingRight = finderView.overlayRightPadding
                paddingTop = finderView.overlayTopPadding
                paddingBottom = finderView.overlayBottomPadding
            }
            val focusRect = Rect(
                    innerFocusRect.left + paddingLeft,
                    innerFocusRect.top + paddingTop,
                    innerFocusRect.right - paddingRight,
                    innerFocusRect.bottom - paddingBottom)
            val emulatedWidth: Int
            val emulatedHeight: Int
            val scaleY = parentHeight / previewHeight.toDouble()
            val scaleX = parentWidth / previewWidth.toDouble()

            // FILL_IN scales by the larger factor and overflows; other modes scale by the smaller
            // factor, so the offset goes negative and adds letterbox space. Example: FIT_IN,
            // 1080×1440 preview, 1080×1920 parent: offsetY is -240, and a finder top of 540
            // becomes 300/1440 ≈ 0.208.
            if (previewMode === CameraPreviewMode.FILL_IN && scaleY > scaleX ||
                    previewMode !== CameraPreviewMode.FILL_IN && !(scaleY > scaleX)) {
                emulatedWidth = (previewWidth * scaleY).toInt()
                emulatedHeight = parentHeight
            } else {
                emulatedWidth = parentWidth
                emulatedHeight = (previewHeight * scaleX).toInt()
            }

            val offsetX = (emulatedWidth - parentWidth) / 2
            val offsetY = (emulatedHeight - parentHeight) / 2

            val top = ((offsetY + focusRect.top).toFloat() / emulatedHeight.toFloat()).coerceIn(0f, 1f)
            val left = ((offsetX + focusRect.left).toFloat() / emulatedWidth.toFloat()).coerceIn(0f, 1f)
            val bottom = ((offsetY + focusRect.bottom).toFloat() / emulatedHeight.toFloat()).coerceIn(0f, 1f)
            val right = ((offsetX + focusRect.right).toFloat() / emulatedWidth.toFloat()).coerceIn(0f, 1f)

            return RectF(
                    left,
                    top,
                    right,
                    bottom
            )
        } else {
            return null
        }
    }

    /**
     * The callback is posted, so it runs on the UI thread after camera is stored.
     */
    override fun onCameraOpen(c: Camera) {
        logger.logMethod()
        super.onCameraOpen(c)
        camera = c

        post {
            cameraOpenCallback.onCameraOpened()
        }
    }

    /**
     * The throttle measures time since the last successful focus: after a success at t=10000 ms, a
     * call at 12000 ms is skipped. Skipped calls still fire autofocusCallback, so callers are not
     * left waiting.
     */
    override fun autoFocus() {
        logger.logMethod()
        post {
            if (System.currentTimeMillis() - lastFocusTime >= AUTOFOCUS_THROTTLE_MS && isAutoFocusAvailable) {
                // If no focus result arrives within CONTINUOUS_FOCUS_INTERVAL_MS, continuousFocus
                // runs as a fallback; onAutoFocus removes it when a result comes in.
                handler.removeCallbacks(continuousFocusRunnable)
                handler.postDelayed(continuousFocusRunnable, CONTINUOUS_FOCUS_INTERVAL_MS.toLong())

                focusInProgress = true
                try {
                    val params = this.cameraParameters
                    Utils.enableAutoFocus(params)
                    applyFocusAreas(params)
                    this.setCameraParameters(params)
                    super@CameraView.autoFocus()
                } catch (e: RuntimeException) {
                    logger.logException(e)
                }
            } else {
                autofocusCallback.onAutoFocusCompleted()
            }
        }
    }

    /**
     * Also removes the pending continuous-focus fallback. It marks any tap square as failed (red)
     * unless a result is already showing.
     */
    override fun cancelAutoFocus() {
        logger.logMethod()
        super.cancelAutoFocus()
        focusInProgress = false
        handler.removeCallbacks(continuousFocusRunnable)
        post {
            showFocusResult(false)
        }
    }

    override fun isAutoFocusAvailable(): Boolean {
        logger.logMethod()
        return super.isAutoFocusAvailable() && !focusInProgress
    }

    /**
     * Results that arrive when no focus is in progress skip the visuals and the superclass call,
     * but still update lastFocusTime and notify autofocusCallback.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.logMethod()
        post {
            if (focusInProgress) {
                showFocusResult(success)
                handler.removeCallbacks(continuousFocusRunnable)
                focusInProgress = false
                super@CameraView.onAutoFocus(success, camera)
            }

            lastFocusTime = if (success) System.currentTimeMillis() else 0
            autofocusCallback.onAutoFocusCompleted()
        }
    }

    /**
     * With pinch enabled, any multi-touch cancels autofocus and goes to the scale detector, which
     * is null until the view is attached. A single-finger ACTION_DOWN starts tap focus only when
     * autofocus is available and enabled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
            cancelAutoFocus()
            scaleDetector?.onTouchEvent(event)
            return true
        } else if (event.action == MotionEvent.ACTION_DOWN && isAutoFocusAvailable && autoFocusOnTouch && event.pointerCount == 1) {
            startTouchFocus(event)
            return true
        } else {
            return super.onTouchEvent(event)
        }
    }

    /**
     * Drawn after the children, so the square sits above the preview. It stays in place after a
     * result and only its alpha hides it.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        focusRect?.apply {
            canvas.drawRect(this, finderPaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        initScaleDetector()
    }

    override fun onResume() {
        logger.logMethod()
        super.onResume()
        resumed = true
    }

    /**
     * The continuous-focus runnable may sit in the View queue (scheduleContinuousFocus) or in
     * handler (autoFocus), so both are cleared.
     */
    override fun onPause() {
        logger.logMethod()
        removeCallbacks(continuousFocusRunnable)
        handler.removeCallbacks(continuousFocusRunnable)
        super.onPause()
        resumed = false
        previewBuffer.stopFrameCallbacks()
    }

    override fun startPreview() {
        logger.logMethod()
        // Besides the resumed check, this also waits until cameraParameters exist.
        if (resumed && cameraParameters != null) {
            super.startPreview()
        }
    }

    override fun startPreviewSync() {
        logger.logMethod()
        if (resumed) {
            // Tap and focus state from the previous session is dropped before parameters are
            // rebuilt.
            touchPoints = listOf()
            focusRect = null
            focusInProgress = false
            cameraParameters?.apply {
                try {
                    // The order matters: every parameter change is made on the same object and
                    // written once by setCameraParametersSync. Frame callbacks then start at the
                    // preview size read after that write.
                    configureCaptureParameters(this)
                    applyFocusAreas(this)
                    applyOpticalZoom(this)
                    applyAbsoluteZoom(this)

                    setCameraParametersSync(this)

                    val previewSize = this@CameraView.previewSize
                    if (previewSize != null) {
                        previewBuffer.startFrameCallbacks(previewSize.width, previewSize.height)
                        // Finder and polygon layout are changed on the UI thread, after the
                        // current message, when the views can be measured.
                        post {
                            updateFinderParameters(previewSize)
                            updateFinderViewParameters(Size(previewSize.width, previewSize.height))
                        }
                    }

                } catch (e: CameraParametersException) {
                    logger.logException(e)
                }

                super@CameraView.startPreviewSync()
            }
            scheduleContinuousFocus()
        }
    }

    /**
     * Locks the CameraView instance.
     */
    @Synchronized
    override fun takePicture(xact: PictureTransaction) {
        logger.logMethod()
        super.takePicture(xact)
    }

    override fun stopPreview() {
        logger.logMethod()
        if (resumed) {
            super.stopPreview()
        }
    }

    override fun onDetachedFromWindow() {
        logger.logMethod()
        super.onDetachedFromWindow()
        // Frame tasks already queued still run after shutdown, but any later frame, handler or
        // buffer-return task is dropped at its isShutdown check.
        previewBuffer.shutdown()
    }

    fun setFinderViewId(@IdRes finderViewId: Int) {
        this.finderViewId = finderViewId
    }

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Runs from the View queue or handler. The cancel first clears focusInProgress; the parameters
     * then go through Utils.enableContinuousFocus and are written back.
     */
    fun continuousFocus() {
        logger.logMethod()
        cancelAutoFocus()
        try {
            val params = this.cameraParameters
            Utils.enableContinuousFocus(params)
            setCameraParameters(params)
        } catch (e: RuntimeException) {
            logger.logException(e)
        }

    }

    fun getPreviewBuffer(): PreviewBuffer {
        return previewBuffer
    }

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).addPictureCallback(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).removePictureCallback(pictureCallback)
    }

    fun setCaptureCallback(captureCallback: CaptureCallback) {
        logger.logMethod()
        (cameraHost as CameraHost).setShutterCallback(Camera.ShutterCallback { captureCallback.onImageCaptured() })
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()
        getHandler()?.post(Runnable {
            val cameraInfo = Camera.CameraInfo()
            // Camera id 0 is queried regardless of which camera is open; the call only happens
            // when that info allows disabling the sound.
            Camera.getCameraInfo(0, cameraInfo)
            val c = camera
            if (c != null && cameraInfo.canDisableShutterSound) {
                try {
                    c.enableShutterSound(enabled)
                } catch (e: RuntimeException) {
                    Log.e("CameraView", "Could not work with camera?", e)
                }
            }
        })
    }

    fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        initScaleDetector()
    }

    fun setNormalizedZoomValue(zoom: Float) {
        setOpticalZoomLevel(zoom)
    }

    /**
     * The current level is clamped into the new range. An unset level of -1 is below any range
     * that starts at 0 or higher, so it becomes the range minimum.
     */
    fun setOpticalZoomRange(zoomRange: ZoomRange) {
        this.zoomRange = zoomRange

        if (this.opticalZoomLevel < zoomRange.minZoomRatio)
            setOpticalZoomLevel(zoomRange.minZoomRatio)
        if (this.opticalZoomLevel > zoomRange.maxZoomRatio)
            setOpticalZoomLevel(zoomRange.maxZoomRatio)
    }

    fun setCameraModule(cameraModule: CameraModule) {
        (cameraHost as CameraHost).cameraModule = cameraModule
    }

    /**
     * Receives preview frames, limits them to one in flight, and runs the dispatch, the handler
     * calls and the buffer return as separate tasks, in order, on one worker thread. It shares the
     * view's geometry helpers and the camera host's finderRectF.
     */
    private inner class FrameDispatcher : PreviewBuffer, Camera.PreviewCallback {

        private val view: CameraView get() = this@CameraView

        internal var frameWidth = 0
        internal var frameHeight = 0

        private val framesInProcessing = AtomicInteger(0)

        /**
         * LinkedHashSet keeps the order in which handlers were added and ignores duplicates. Its
         * monitor guards add, remove and the copy taken in dispatchFrame.
         */
        private val frameHandlers = LinkedHashSet<FrameHandler>()
        /**
         * One thread and an unbounded queue, so tasks run strictly in FIFO order. DiscardPolicy
         * drops tasks rejected after shutdown without throwing.
         */
        private val executor = ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { r ->
                    return@ThreadFactory Thread(r).apply { name = "FRAME_DISPATCHER" }
                },
                ThreadPoolExecutor.DiscardPolicy()
        )

        override fun addFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        override fun removeFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }

        override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
            logger.logMethod()
            // Matches the exact runtime class, so a subclass of clazz is not found. It reads the
            // set without the lock the other methods take.
            return frameHandlers.find { it.javaClass == clazz } as T?
        }

        @Synchronized
        internal fun startFrameCallbacks(frameWidth: Int, frameHeight: Int) {
            setPreviewCallbackSync(null)

            this.frameWidth = frameWidth
            this.frameHeight = frameHeight

            setPreviewCallbackSync(this)
            // Two NV21 buffers circulate. Each one is returned by addPreviewCallbackBuffer when
            // its frame is rejected or finished.
            addPreviewCallbackBufferSync(createFrameBuffer(frameWidth, frameHeight))
            addPreviewCallbackBufferSync(createFrameBuffer(frameWidth, frameHeight))
        }

        @Synchronized
        internal fun stopFrameCallbacks() {
            setPreviewCallback(null)
        }

        internal fun shutdown() {
            executor.shutdown()
        }

        @Synchronized
        override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
            data ?: return

            // A rejected frame's buffer is handed straight back, so the camera can refill it.
            if (isBusy) {
                addPreviewCallbackBuffer(data)
                logger.e("Camera", "Frame rejected - too many frames in processing")
                return
            }

            synchronized(frameHandlers) {
                queueFrame(data)
            }
        }

        private val isBusy get() = framesInProcessing.get() >= MAX_FRAMES_IN_PROCESSING

        private fun createFrameBuffer(frameWidth: Int, frameHeight: Int): ByteArray {
            // NV21 uses 12 bits per pixel, so 1920×1080 needs 1920 × 1080 × 12 / 8 = 3,110,400
            // bytes.
            return ByteArray(ImageFormat.getBitsPerPixel(ImageFormat.NV21) * (frameWidth * frameHeight) / 8)
        }

        private fun queueFrame(frame: ByteArray) {
            if (executor.isShutdown) return

            try {
                // The count goes up in a task queued ahead of the dispatch task, and finishFrame
                // lowers it in a task queued after all the handler tasks.
                executor.execute {
                    logger.logMethod()
                    framesInProcessing.incrementAndGet()
                }
                executor.execute {
                    dispatchFrame(frame)
                }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        private fun dispatchFrame(frame: ByteArray) {
            val handled = AtomicBoolean(false)

            // The size is copied at the start, because startFrameCallbacks can change the fields
            // while this task runs.
            val frameWidth = this.frameWidth
            val frameHeight = this.frameHeight
            // A front camera at 90 or 270 gets 180 added, so 90 becomes 270 and 270 becomes 90.
            val fixedDisplayOrientation = if (isFrontCameraRotated()) (view.displayOrientation + 180) % 360 else view.displayOrientation

            var resultFinderRect: Rect? = null
            var resultVisibleRectF: RectF = RectF(0f, 0f, 1f, 1f)

            val cameraParameters = view.cameraParameters
            if (cameraParameters != null) {
                val previewSize = cameraParameters.previewSize

                val previewWidth: Int
                val previewHeight: Int

                if (fixedDisplayOrientation == 0 || fixedDisplayOrientation == 180) {
                    previewWidth = Math.max(previewSize.width, previewSize.height)
                    previewHeight = Math.min(previewSize.width, previewSize.height)
                } else {
                    previewWidth = Math.min(previewSize.width, previewSize.height)
                    previewHeight = Math.max(previewSize.width, previewSize.height)
                }

                val cameraHost = view.cameraHost as CameraHost
                val previewMode = cameraHost.previewMode

                val frameFinderRect = view.getFinderRect(previewWidth, previewHeight, previewMode)
                val finderVisibleRect = view.getPreviewVisibleRect(previewWidth, previewHeight, previewMode)

                if (frameFinderRect != null) {
                    // Finder fractions become pixels of the oriented preview. Example: width 1080
                    // and left 0.1 give 108.
                    val finderRect = Rect(
                            (previewWidth * frameFinderRect.left).toInt(),
                            (previewHeight * frameFinderRect.top).toInt(),
                            (previewWidth * frameFinderRect.right).toInt(),
                            (previewHeight * frameFinderRect.bottom).toInt()
                    )
                    resultFinderRect = finderRect

                    // Any edge outside the preview, or an empty rect, ends the frame early:
                    // handlers are skipped and the buffer is returned.
                    if (finderRect.left < 0 || finderRect.left > previewWidth) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        finishFrame(frame, handled)
                        return
                    }
                    if (finderRect.top < 0 || finderRect.top > previewHeight) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        finishFrame(frame, handled)
                        return
                    }
                    if (finderRect.right < 0 || finderRect.right > previewWidth) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        finishFrame(frame, handled)
                        return
                    }
                    if (finderRect.bottom < 0 || finderRect.bottom > previewHeight) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        finishFrame(frame, handled)
                        return
                    }

                    if (finderRect.width() <= 0 || finderRect.height() <= 0) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        finishFrame(frame, handled)
                        return
                    }

                    // The corners are stored as 0..1 fractions, clockwise from top-left; with no
                    // finder the list is empty.
                    cameraHost.finderRectF = listOf(
                            PointF(frameFinderRect.left, frameFinderRect.top),
                            PointF(frameFinderRect.right, frameFinderRect.top),
                            PointF(frameFinderRect.right, frameFinderRect.bottom),
                            PointF(frameFinderRect.left, frameFinderRect.bottom)
                    )
                    resultVisibleRectF = finderVisibleRect
                } else {
                    cameraHost.finderRectF = listOf()
                    resultVisibleRectF = finderVisibleRect
                }
            }

            val cameraHost = view.cameraHost as CameraHost

            val finalFrame =
                    if (cameraHost.cameraModule == CameraModule.FRONT) {
                        // Front-camera frames are mirrored into a new array. The original array is
                        // still the one returned to the camera in finishFrame.
                        convertFrontFrame(frame)
                    } else {
                        frame
                    }

            // Handlers get the frame in the order they were added. Each one is a separate task,
            // and once a handler returns true from processFrame, the handlers after it skip this
            // frame. They are copied under the lock that add and remove take, so a change on the UI
            // thread meanwhile leaves this loop alone.
            for (frameHandler in synchronized(frameHandlers) { frameHandlers.toList() }) {
                notifyHandler(handled, frameHandler, finalFrame, frameWidth, frameHeight, fixedDisplayOrientation, resultFinderRect, resultVisibleRectF)
            }
            finishFrame(frame, handled)
        }

        private fun notifyHandler(handled: AtomicBoolean, frameHandler: FrameHandler, finalFrame: ByteArray, frameWidthCopy: Int, frameHeightCopy: Int, displayOrientationCopy: Int, resultFinderRect: Rect?, resultVisibleRectF: RectF) {
            if (executor.isShutdown) return

            try {
                // Runs as its own queued task after dispatchFrame returns. Because the executor is
                // FIFO, the handled flag set by one handler is visible to the tasks of the
                // handlers after it.
                executor.execute {
                    if (!handled.get()) {
                        handled.set(frameHandler.processFrame(FrameHandler.Frame(finalFrame, frameWidthCopy, frameHeightCopy, displayOrientationCopy, resultFinderRect, resultVisibleRectF, innerThreshold, outerThreshold)))
                    }
                }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        private fun isFrontCameraRotated(): Boolean {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(view.cameraHost.cameraId, info)
            // Combines the camera's facing, read by the host's camera id, with a display
            // orientation of 90 or 270.
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && view.displayOrientation % 180 != 0
        }

        private fun convertFrontFrame(frame: ByteArray): ByteArray {
            val bitmap = PreviewImageUtil.convertNV21ToBitmap(frame, frameWidth, frameHeight, 0)
            val matrix = Matrix()

            // At 0/180 the frame is mirrored left to right, otherwise top to bottom. The size
            // stays frameWidth × frameHeight.
            if (view.displayOrientation == 0 || view.displayOrientation == 180){
                matrix.preScale(-1f, 1f)
            } else {
                matrix.preScale(1f, -1f)
            }

            val mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight, matrix, true)
            val data = CameraImageUtils.bitmapToNv21(mirroredBitmap, frameWidth, frameHeight)
            bitmap.recycle()
            mirroredBitmap.recycle()
            return data
        }

        /**
         * Queued last for each frame, so the buffer goes back to the camera only after every
         * handler task for it has run.
         */
        private fun finishFrame(frame: ByteArray, handled: AtomicBoolean) {
            if (executor.isShutdown) return

            try {
                executor.execute {
                    logger.logMethod()
                    framesInProcessing.decrementAndGet()
                    addPreviewCallbackBuffer(frame)
                }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }
    }
}
