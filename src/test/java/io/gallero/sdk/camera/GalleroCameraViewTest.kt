/*
 * Exercises GalleroCameraView's legacy engine under Robolectric. It covers opening and releasing
 * the camera, dispatching frames to handlers, mirroring, capture and cancellation, licensing,
 * focus, flash, zoom, sizes and orientation locks. Each test starts from setUp's activity, which
 * has two shadow cameras, a licence and a camera view linked to a finder overlay. The test then
 * resumes the view and reaches the open Camera through reflection to drive its shadow. Frames are
 * handled off the main thread, so frame checks poll with waitUntil, while main-thread results need
 * only idle().
 */
package io.gallero.sdk.camera

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.media.MediaActionSound
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import androidx.core.app.ComponentActivity
import com.commonsware.cwac.camera.a
import io.gallero.sdk.CaptureEvents
import io.gallero.sdk.RecordingFrameHandler
import io.gallero.sdk.RecordingPictureCallback
import io.gallero.sdk.finderLinkAttrs
import io.gallero.sdk.idle
import io.gallero.sdk.idleFor
import io.gallero.sdk.pinch
import io.gallero.sdk.seenWhileRunning
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowSensor

/**
 * Deprecation is suppressed for the legacy android.hardware.Camera API that the tests drive.
 */
@Suppress("deprecation")
@RunWith(RobolectricTestRunner::class)
class GalleroCameraViewTest {
    private lateinit var activity: ComponentActivity
    private lateinit var root: FrameLayout
    private lateinit var cameraView: GalleroCameraView
    private lateinit var finder: FinderOverlayView

    @Before
    fun setUp() {
        // Licensed before the view is built; the licence test shows that capture is refused
        // without it.
        SapSingleton.getInstance().setLicensed(true)
        // The back camera is id 0 and the front camera is id 1; setCameraModule(FRONT) must open
        // 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        root = FrameLayout(activity)
        cameraView = GalleroCameraView(activity, finderLinkAttrs())
        // The id matches finderLinkAttrs, which is how the camera view finds this finder.
        finder = FinderOverlayView(activity, null).apply { id = android.R.id.custom }
        root.addView(cameraView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Added after the camera view, so the finder is drawn on top.
        root.addView(finder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.setContentView(root)
        // Runs the layout and attach work posted by setContentView.
        idle()
    }

    @After
    fun tearDown() {
        // SapSingleton.getInstance() outlives a single test, so the licence is reset for the next
        // one.
        SapSingleton.getInstance().setLicensed(false)
    }

    private fun addCamera(id: Int, facing: Int) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply {
            this.facing = facing
            orientation = 90
            // Lets setShutterSound(false) take effect; the options test checks it.
            canDisableShutterSound = true
        })
    }

    /**
     * The engine view is the camera view's first child.
     */
    private val engine get() = cameraView.getChildAt(0) as CameraView

    /**
     * The Camera the engine opened, read from the openCamera field by reflection so that its
     * shadow can be driven.
     */
    private fun camera(): Camera = a::class.java.getDeclaredField("openCamera").run {
        isAccessible = true
        get(engine) as Camera
    }

    private fun resume(): Camera {
        cameraView.onResume()
        // The camera is read only after idle() has run what onResume posted.
        idle()
        return camera()
    }

    /** The colour drawn where the touch focus rect's right edge crosses its centre line. */
    private fun focusRectColor(x: Int, y: Int): Int {
        // Draws the engine, including its focus rect, into an offscreen bitmap of the same size.
        val bitmap = Bitmap.createBitmap(engine.width, engine.height, Bitmap.Config.ARGB_8888)
        engine.draw(Canvas(bitmap))
        return bitmap.getPixel(x + CameraView.FOCUS_RECT_HALF_SIZE, y)
    }

    private fun frameBytes(): ByteArray {
        val size = camera().parameters.previewSize
        // Sized for a YUV 4:2:0 frame at the current preview size, with bytes cycling from 0 to
        // 199 so that the frame is not uniform.
        return ByteArray(size.width * size.height * 3 / 2) { (it % 200).toByte() }
    }

    @Test
    fun `resume opens the camera and previews at the host's size, pause releases it`() {
        val states = mutableListOf<String>()
        val stateCallback = object : CameraStateCallback {
            override fun onResume() { states += "resume" }
            override fun onPause() { states += "pause" }
        }
        cameraView.addCameraStateCallback(stateCallback)
        var opened = 0
        cameraView.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() { opened++ }
        })

        val camera = resume()

        assertTrue(shadowOf(camera).isPreviewing)
        val largestPicture = camera.parameters.supportedPictureSizes.maxBy { it.width * it.height }
        val previewSize = camera.parameters.previewSize
        // Uses the same 0.05 tolerance as Utils.ASPECT_TOLERANCE: the preview keeps the largest
        // picture's aspect ratio.
        assertEquals(largestPicture.width.toDouble() / largestPicture.height, previewSize.width.toDouble() / previewSize.height, 0.05)
        assertEquals(1, opened)
        // A single onResume reports pause before resume.
        assertEquals(listOf("pause", "resume"), states)

        cameraView.stopPreview()
        // stopPreview takes effect at once; startPreview needs the looper to run.
        assertFalse(shadowOf(camera).isPreviewing)
        cameraView.startPreview()
        idle()
        assertTrue(shadowOf(camera).isPreviewing)

        cameraView.onPause()
        // The camera is released by the time onPause returns, without idling.
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(listOf("pause", "resume", "pause"), states)
    }

    @Test
    fun `frames reach the handlers in order with the finder rect, until one handles them`() {
        val first = RecordingFrameHandler(false)
        // A disabled handler is skipped without being called.
        val disabled = RecordingFrameHandler(false).apply { isEnabled = false }
        val last = RecordingFrameHandler(true)
        val never = RecordingFrameHandler(false)
        listOf(first, disabled, last, never).forEach { cameraView.addFrameHandler(it) }
        // Of the four handlers of this class, the first one added is returned.
        assertEquals(first, cameraView.getAttachedFrameHandler(RecordingFrameHandler::class.java))
        val camera = resume()
        val size = camera.parameters.previewSize

        shadowOf(camera).invokePreviewCallback(frameBytes())
        // Frames are handed out off the main thread, so the check polls.
        assertTrue(waitUntil { last.frames.size == 1 })
        // The last handler reports every frame handled: later frames must still flow. A frame
        // that comes while the previous one is still being finished is dropped, so send again.
        assertTrue(waitUntil {
            shadowOf(camera).invokePreviewCallback(frameBytes())
            Thread.sleep(20)
            last.frames.size >= 2
        })

        // first ran for every frame that last saw, while never, placed after a handler that
        // returns true, saw none.
        assertEquals(last.frames.size, first.frames.size)
        assertTrue(disabled.frames.isEmpty() && never.frames.isEmpty())
        val frame = first.frames[0]
        assertEquals(size.width, frame.width)
        // This is the back camera's sensor orientation, set in addCamera.
        assertEquals(90, frame.frameOrientation)
        // At 90 degrees the preview is portrait: the finder rect lies inside its short side.
        val finderRect = frame.finderRect!!
        assertTrue(finderRect.left > 0 && finderRect.right < size.height && finderRect.bottom <= size.width)
        assertNotNull(frame.visibleRect)
        // With no threshold set, the frame carries the library's default dimension.
        assertEquals(activity.resources.getDimensionPixelSize(io.gallero.sdk.base.R.dimen.default_finder_inner_threshold), frame.finderInnerThresholdPx)

        cameraView.removeFrameHandler(first)
        // No handler of that class is attached, so the result is null.
        assertNull(cameraView.getAttachedFrameHandler(Unrelated::class.java))
        // A result of concrete value and error types takes either outcome.
        val results: List<FrameHandlerResult<Int, String>> = listOf(FrameHandlerResult.Success(1), FrameHandlerResult.Failure("none"))
        assertEquals(listOf(1, "none"), results.map { if (it is FrameHandlerResult.Success) it.value else (it as FrameHandlerResult.Failure).error })

        // Handlers added and removed on the UI thread while frames are being dispatched: later
        // frames still flow.
        val crowd = List(5000) { RecordingFrameHandler(false) }
        // Five thousand handlers lengthen each dispatch, so the add and remove churn below
        // overlaps it.
        crowd.forEach { cameraView.addFrameHandler(it) }
        val extra = RecordingFrameHandler(false)
        repeat(20) {
            shadowOf(camera).invokePreviewCallback(frameBytes())
            val end = System.currentTimeMillis() + 20
            // For 20 ms after each frame, the same handler is added and removed on the main thread
            // as fast as possible.
            while (System.currentTimeMillis() < end) {
                cameraView.addFrameHandler(extra)
                cameraView.removeFrameHandler(extra)
            }
        }
        crowd.forEach { cameraView.removeFrameHandler(it) }
        // Counted after the churn, so only a frame that arrives later passes the check.
        val seen = last.frames.size
        assertTrue(waitUntil {
            shadowOf(camera).invokePreviewCallback(frameBytes())
            Thread.sleep(20)
            last.frames.size > seen
        })
    }

    class Unrelated : io.gallero.sdk.camera.FrameHandler() {
        override fun handleFrame(previewFrame: Frame) = false
    }

    @Test
    fun `a frame whose finder does not fit the preview is dropped`() {
        val handler = RecordingFrameHandler(false)
        cameraView.addFrameHandler(handler)
        val camera = resume()
        // A finder entirely outside the camera view: its rect clamps to an empty one.
        finder.translationX = 0f
        finder.layout(5000, 0, 6000, 100)

        shadowOf(camera).invokePreviewCallback(frameBytes())
        // Real time for the worker thread, then idle() for the main thread; the empty list then
        // means the frame was dropped, not merely late.
        Thread.sleep(200)
        idle()
        assertTrue(handler.frames.isEmpty())
    }

    @Test
    fun `front camera frames are mirrored`() {
        val handler = RecordingFrameHandler(false)
        cameraView.addFrameHandler(handler)
        cameraView.setCameraModule(CameraModule.FRONT)
        val camera = resume()
        // FRONT made the view open camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        val size = camera.parameters.previewSize
        // 128 everywhere gives mid grey with neutral chroma.
        val bytes = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // A bright first row. The display is turned by 90 degrees, so the mirror on screen flips
        // the buffer's rows: the bright row turns up last.
        for (col in 0 until size.width) bytes[col] = 235.toByte()
        shadowOf(camera).invokePreviewCallback(bytes)

        assertTrue(waitUntil { handler.frames.isNotEmpty() })
        val mirrored = handler.frames[0].frame
        // The first row of the delivered frame is no longer bright.
        assertTrue((mirrored[0].toInt() and 0xff) < 200)
        // The start of the last row now holds the bright values.
        assertTrue((mirrored[(size.height - 1) * size.width].toInt() and 0xff) > 200)
    }

    @Test
    fun `takePicture hands the picture to every callback, flashes, and cancels a pending request`() {
        val events = CaptureEvents(cameraView)
        val pictures = events.pictures
        val others = events.others
        resume()

        // SnapFlashView is the camera view's second child, above the engine.
        val flash = cameraView.getChildAt(1) as SnapFlashView
        cameraView.takePicture(false, true)
        // The flash is visible only briefly, so looper tasks run one at a time to catch it.
        assertTrue(seenWhileRunning { flash.visibility == View.VISIBLE })
        idle()
        assertEquals(1, pictures.pictures.size)
        // 90 comes from the sensor orientation and true from takePicture's second argument.
        assertEquals(CaptureInfo(90, true), pictures.pictures[0].second)
        assertEquals(1, others.pictures.size)
        assertTrue(events.captured >= 1)

        // A request that waits for focus is cancelled by the next one.
        cameraView.restartPreview()
        idle()
        // Reset so that only the cancellation below is counted.
        events.cancelled = 0
        cameraView.takePicture(true)
        cameraView.takePicture(false)
        // The request waiting for focus is cancelled at once, before the looper runs.
        assertEquals(1, events.cancelled)
        idle()
        // Only the second request produced a picture.
        assertEquals(2, pictures.pictures.size)
    }

    @Test
    fun `without a licence no picture is taken`() {
        val pictures = RecordingPictureCallback()
        cameraView.addPictureCallback(pictures)
        resume()
        // Revoked after resume: the camera is already open, yet capture is refused.
        SapSingleton.getInstance().setLicensed(false)

        cameraView.takePicture(false)
        idle()
        assertTrue(pictures.pictures.isEmpty())

        // Resumed without a licence, the camera is still opened, and a pause releases it.
        cameraView.onPause()
        val unlicensed = resume()
        cameraView.onPause()
        assertTrue(shadowOf(unlicensed).isReleased)
    }

    @Test
    fun `autofocus is throttled, reports completion, focuses on touch and plays its sound when enabled`() {
        val camera = resume()
        // AUTO becomes the only focus mode the camera reports.
        shadowOf(camera.parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO)
        // One focus area is allowed, so the touch below can set one.
        camera.parameters.set("max-num-focus-areas", 1)
        val pictures = RecordingPictureCallback()
        cameraView.addPictureCallback(pictures)
        val focusComplete = MediaActionSound.FOCUS_COMPLETE

        cameraView.autoFocus()
        idle()
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        idle()
        // The successful run played the focus complete sound once.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(focusComplete))

        // Within the throttle no focus run starts, yet completion is reported: the shot is taken.
        cameraView.takePicture(true)
        // Moves the looper clock 100 ms so that a shot delayed after focus completion can run.
        idleFor(100)
        assertFalse(shadowOf(camera).hasRequestedAutoFocus())
        assertEquals(1, pictures.pictures.size)

        // After it, a touch focuses on the area around the touch, drawn red on failure and green
        // on success; with the sound off none plays.
        Thread.sleep(CameraView.AUTOFOCUS_THROTTLE_MS.toLong())
        cameraView.setAutoFocusSound(false)
        val x = engine.width / 2
        val y = engine.height / 2
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0)
        engine.dispatchTouchEvent(down)
        idle()
        val area = camera.parameters.focusAreas!![0].rect
        // Camera focus areas use coordinates from -1000 to 1000 with 0 at the centre, so a central
        // touch gives a small rect near (0, 0).
        assertTrue(area.width() in 1..999 && kotlin.math.abs(area.centerX()) < 50 && kotlin.math.abs(area.centerY()) < 50)
        shadowOf(camera).invokeAutoFocusCallback(false, camera)
        idle()
        assertTrue(focusRectColor(x, y).let { Color.red(it) > Color.green(it) + 30 })
        engine.dispatchTouchEvent(down)
        idle()
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        idle()
        assertTrue(focusRectColor(x, y).let { Color.green(it) > Color.red(it) + 30 })
        // Still 1, because the sound was switched off before these runs.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(focusComplete))

        shadowOf(camera.parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        cameraView.continuousFocus()
        idle()
        // Continuous picture is chosen now that the camera reports it.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.parameters.focusMode)
    }

    @Test
    fun `useFlash turns the torch on and off where the camera has one`() {
        val camera = resume()
        cameraView.useFlash(true)
        idle()
        // The default modes have no torch, so the request leaves the flash off.
        assertFalse(cameraView.isFlashEnabled)

        // With a torch mode reported, the same request turns the flash on.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        cameraView.useFlash(true)
        idle()
        assertTrue(cameraView.isFlashEnabled)
        cameraView.useFlash(false)
        idle()
        assertFalse(cameraView.isFlashEnabled)
    }

    @Test
    fun `zoom picks the index from the zoom ratios`() {
        val camera = resume()
        // zoom-ratios are in hundredths: 1.0, 1.5, 2.0 and 3.0 at indexes 0 to 3.
        camera.parameters.apply {
            set("zoom-supported", "true")
            set("smooth-zoom-supported", "false")
            set("zoom-ratios", "100,150,200,300")
            set("max-zoom", "3")
        }

        cameraView.setPhysicalZoom(2.5f)
        idle()
        // 2.5 lies between 2.0 at index 2 and 3.0 at index 3, and gives index 2.
        assertEquals(2, camera.parameters.zoom)
        cameraView.setUiZoomLevel(9f)
        idle()
        // 9 is above every ratio and clamps to the max index, 3.
        assertEquals(3, camera.parameters.zoom)
        cameraView.setUiZoomLevel(0.5f)
        idle()
        // 0.5 is below 1.0 and gives index 0.
        assertEquals(0, camera.parameters.zoom)

        // Two fingers moving apart zoom in; with pinch to zoom off they do nothing.
        cameraView.usePinchToZoom(false)
        pinch(engine)
        idle()
        assertEquals(0, camera.parameters.zoom)
        cameraView.usePinchToZoom(true)
        pinch(engine)
        idle()
        assertTrue(camera.parameters.zoom > 0)

        // Normalized zoom is a fraction of the max zoom index.
        engine.setNormalizedZoomValue(0.7f)
        idle()
        // 0.7 of the max index 3 is 2.1, which gives 2.
        assertEquals(2, camera.parameters.zoom)
        engine.setOpticalZoomRange(ZoomRange(0f, 0.34f))
        idle()
        // A range ending at 0.34 caps the index at 0.34 * 3 = 1.02, so the zoom drops to 1.
        assertEquals(1, camera.parameters.zoom)
    }

    @Test
    fun `options pick sizes, preview mode, shutter sound and orientation lock`() {
        val camera = resume()
        val sizes = cameraView.getSupportedPictureSizes()
        assertTrue(sizes.isNotEmpty())
        assertTrue(cameraView.getSupportedPreviewSizes().isNotEmpty())
        val smallest = sizes.minBy { it.width * it.height }
        cameraView.setPictureSize(smallest)
        // The new picture size takes effect on restart.
        cameraView.restartPreview()
        idle()
        assertEquals(smallest, camera.parameters.pictureSize)

        val smallestPreview = cameraView.getSupportedPreviewSizes().minBy { it.width * it.height }
        cameraView.setPreviewSize(smallestPreview)
        // Checked after a pause and a resume, on the newly opened camera.
        cameraView.onPause()
        resume()
        assertEquals(smallestPreview, camera().parameters.previewSize)

        cameraView.setShutterSound(false)
        idle()
        // This works because setUp allowed the shutter sound to be disabled.
        assertFalse(shadowOf(camera()).isShutterSoundEnabled)

        // The picture orientation of the back camera (sensor at 90) once the accelerometer reads (x, y, 0).
        val sensorManager = activity.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val pictures = RecordingPictureCallback().also { cameraView.addPictureCallback(it) }
        fun pictureOrientation(x: Float, y: Float): Int {
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            // Only x and y carry gravity: 9.8 on y reads as the device held upright, and 9.8 on x
            // as the device turned on its side.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEvent(accelerometer, 3, 0, floatArrayOf(x, y, 0f)))
            cameraView.takePicture(false)
            idle()
            return pictures.pictures.last().second.imageOrientation
        }
        cameraView.lockToLandscape(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Without lockPicture the picture follows the device: turned to 90, to 270, upright.
        cameraView.lockToPortrait(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        assertEquals(listOf(180, 0, 90), listOf(pictureOrientation(-9.8f, 0f), pictureOrientation(9.8f, 0f), pictureOrientation(0f, 9.8f)))
        cameraView.lockToPortrait(true)
        // With lockPicture, both side readings give 90, the upright portrait value for a sensor at
        // 90.
        assertEquals(listOf(90, 90), listOf(pictureOrientation(-9.8f, 0f), pictureOrientation(9.8f, 0f)))
        cameraView.lockToPortrait(false)
        cameraView.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        shadowOf(engine.display).setRotation(Surface.ROTATION_90)
        // With the display turned to 90, the reading that gave 180 now gives 0.
        assertEquals(0, pictureOrientation(-9.8f, 0f))
        // The display goes back to ROTATION_0 for the rest of the test.
        shadowOf(engine.display).setRotation(Surface.ROTATION_0)

        // FIT_IN shows the whole preview inside the view, so the preview child is smaller.
        cameraView.onPause()
        // Set while paused; the mode shows once the view resumes and lays out again.
        cameraView.setPreviewMode(CameraPreviewMode.FIT_IN)
        resume()
        // Forces a new layout so the preview child takes its fit size.
        engine.requestLayout()
        idle()
        val preview = engine.getChildAt(0)
        assertNotEquals(engine.width to engine.height, preview.width to preview.height)
        assertTrue(preview.width <= engine.width && preview.height <= engine.height)
    }
}
