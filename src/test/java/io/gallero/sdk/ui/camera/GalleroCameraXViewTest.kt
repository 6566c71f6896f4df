/*
 * Robolectric tests that drive GalleroCameraXView inside a real activity and then read back what
 * it bound on the device object that device() returns. setUp marks SapSingleton as licensed and
 * registers a back camera "0" and a front camera "1" with Robolectric's CameraManager shadow. It
 * also adds an accelerometer, lays the camera view under a full-size FinderOverlayView and calls
 * idle() so the first bind is done before any test runs. Each test calls the view's public API,
 * idles or polls, and asserts on the bound use cases, their sizes and rotations, the capture
 * request options, the callbacks, or the pixels the view draws. The licence flag lives in
 * SapSingleton, so tearDown clears it and the next setUp sets it again.
 */
package io.gallero.sdk.ui.camera

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.extensions.ExtensionMode
import androidx.camera.lifecycle.CameraDeviceStandIn
import androidx.camera.view.PreviewView
import androidx.core.app.ComponentActivity
import io.gallero.sdk.CaptureEvents
import io.gallero.sdk.RecordingFrameHandler
import io.gallero.sdk.RecordingPictureCallback
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.finderLinkAttrs
import io.gallero.sdk.idle
import io.gallero.sdk.idleFor
import io.gallero.sdk.pinch
import io.gallero.sdk.seenWhileRunning
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalleroCameraXViewTest {
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity
    private lateinit var cameraView: GalleroCameraXView
    private lateinit var finder: FinderOverlayView
    /**
     * Counts onCameraOpened calls; the first test expects exactly 1 after setUp, so the first bind
     * opens a camera once.
     */
    private var opened = 0

    @Before
    fun setUp() {
        // Set before the view is built; the takePicture test clears it partway through to show
        // that an unlicensed capture is cancelled at once.
        SapSingleton.getInstance().setLicensed(true)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        // Both cameras get the same sizes from addCamera and differ only in facing, sensor
        // orientation and flash; "0" is bound by default, and its 90 is the orientation the frame
        // and capture tests expect.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270)
        // Robolectric's SensorManager lists no sensors until one is added; the orientation test
        // later pushes accelerometer events to the listeners registered for this sensor.
        shadowOf(activity.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val root = FrameLayout(activity)
        cameraView = GalleroCameraXView(activity, finderLinkAttrs())
        cameraView.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() { opened++ }
        })
        // Added after the camera view, so it is drawn on top of it and covers the same full-size
        // area; the frame test moves it out of that area by laying it out again.
        finder = FinderOverlayView(activity, null).apply { id = android.R.id.custom }
        root.addView(cameraView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(finder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.setContentView(root)
        // Runs the pending work after setContentView so the use cases are bound; device() uses !!
        // and throws if a test reads it before anything is bound.
        idle()
    }

    @After
    fun tearDown() {
        SapSingleton.getInstance().setLicensed(false)
    }

    /**
     * 640x480 and 4000x3000 are 4:3 (ratio 1.333), while 1280x720 and 1920x1080 are 16:9 (1.778),
     * so a 4:3 request can only pick from the first pair; the zoom range and the minimum focus
     * distance of 8 are the values the zoom and focus-lock tests assert.
     */
    private fun addCamera(id: String, facing: Int, sensorOrientation: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(0.6f, 10f))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 8f)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(640, 480))
                .addOutputSize(Size(1280, 720))
                .addOutputSize(Size(1920, 1080))
                .addOutputSize(Size(4000, 3000))
                .build())
        }
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * Throws when nothing is bound; the stopPreview check calls CameraDeviceStandIn.bound()
     * directly to see null.
     */
    private fun device() = CameraDeviceStandIn.bound()!!

    /**
     * single() throws when there is no use case of type T or more than one, so each call also
     * checks that exactly one is bound; after freezePreview the test uses any() because the
     * Preview is gone.
     */
    private inline fun <reified T : UseCase> useCase() = device().boundUseCases.filterIsInstance<T>().single()

    /**
     * NV21 holds width*height luma bytes and then half as many chroma bytes, all 128 here, which
     * gives a mid-grey frame with neutral colour; 640x480 gives 307200 + 153600 = 460800 bytes.
     */
    private fun nv21(width: Int, height: Int) = ByteArray(width * height * 3 / 2) { 128.toByte() }

    private fun rebind() {
        // Rebinds with the options set so far and lets that finish, so the next assertions see the
        // new use cases and not those from setUp.
        cameraView.restartPreview()
        idle()
    }

    private fun tap(view: View, x: Float, y: Float) {
        // Sends only ACTION_DOWN, with no ACTION_UP, and the focus test passes on the down event
        // alone.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    /** The colour drawn where the focus circle crosses the horizontal line through its centre. */
    private fun focusCircleColor(x: Int, y: Int): Int {
        // Renders the whole view into a new bitmap on every call, because the focus test calls
        // this over and over inside waitUntil; the +75 offset takes the circle's radius to be 75
        // px.
        val bitmap = Bitmap.createBitmap(cameraView.width, cameraView.height, Bitmap.Config.ARGB_8888)
        cameraView.draw(Canvas(bitmap))
        return bitmap.getPixel(x + 75, y)
    }

    @Test
    fun `attach binds preview, capture and analysis, streams once and follows the lifecycle`() {
        assertEquals("0", device().cameraId)
        assertEquals(1, opened)
        // Equal to the CONTROL_ZOOM_RATIO_RANGE that addCamera gave both cameras.
        assertEquals(ZoomRange(0.6f, 10f), cameraView.supportedZoomRange)
        // Preview and analysis: the view's 4:3 size, raised to the smallest supported size.
        assertEquals(Size(640, 480), useCase<Preview>().resolution)
        assertEquals(Size(640, 480), useCase<ImageAnalysis>().resolution)
        // Capture: the largest supported size of the view's aspect.
        assertEquals(Size(4000, 3000), useCase<ImageCapture>().resolution)

        // Registered after setUp has already resumed the activity, yet the expected list starts
        // with resume, so registering reports the current state once.
        val states = mutableListOf<String>()
        cameraView.addCameraStateCallback(object : CameraStateCallback {
            override fun onResume() { states += "resume" }
            override fun onPause() { states += "pause" }
        })
        // The stop and start in between add no entries: only one pause and one resume follow.
        controller.pause().stop()
        controller.start().resume()
        idle()
        assertEquals(listOf("resume", "pause", "resume"), states)

        val frozen = cameraView.findViewById<ImageView>(R.id.frozen_preview_overlay_view)
        // Stopping unbinds everything, so bound() gives null, and the frozen overlay stays
        // visible.
        cameraView.stopPreview()
        idle()
        assertNull(CameraDeviceStandIn.bound())
        assertEquals(View.VISIBLE, frozen.visibility)
        cameraView.startPreview()
        idleFor(500)
        assertNotNull(CameraDeviceStandIn.bound())
        assertEquals(View.GONE, frozen.visibility)

        // The last frame is bright on its left half, dark on its right; the frozen overlay shows it.
        device().sendFrame(640, 480, nv21(640, 480).apply { for (i in 0 until 640 * 480) this[i] = if (i % 640 < 320) -1 else 0 })
        // Freezing shows the last frame in the overlay and unbinds only the Preview; unfreezing
        // binds it again, which brings the count back to three use cases.
        cameraView.freezePreview()
        idle()
        assertEquals(View.VISIBLE, frozen.visibility)
        assertEquals(listOf(Color.WHITE, Color.BLACK), (frozen.drawable as BitmapDrawable).bitmap.run { listOf(getPixel(0, 0), getPixel(width - 1, 0)) })
        assertFalse(device().boundUseCases.any { it is Preview })
        cameraView.unfreezePreview()
        idleFor(500)
        assertEquals(View.GONE, frozen.visibility)
        assertEquals(3, device().boundUseCases.size)
    }

    @Test
    fun `explicit sizes come first, then max snapping size`() {
        // setCameraFrameSize sizes both preview and analysis, and the picture size only the
        // capture.
        cameraView.setPictureSize(Size(1280, 720))
        cameraView.setCameraFrameSize(Size(1920, 1080))
        rebind()
        assertEquals(Size(1280, 720), useCase<ImageCapture>().resolution)
        assertEquals(Size(1920, 1080), useCase<Preview>().resolution)
        assertEquals(Size(1920, 1080), useCase<ImageAnalysis>().resolution)

        // The per-use-case sizes win over setCameraFrameSize, which is still set to 1920x1080
        // here.
        cameraView.setPreviewFrameSize(Size(640, 480))
        cameraView.setAnalyzerFrameSize(Size(1280, 720))
        rebind()
        assertEquals(Size(640, 480), useCase<Preview>().resolution)
        assertEquals(Size(1280, 720), useCase<ImageAnalysis>().resolution)

        // Built without finderLinkAttrs(); it takes cameraView's place at index 0, still under the
        // finder, and after idle() device() gives what this view bound.
        val plain = GalleroCameraXView(activity)
        (cameraView.parent as FrameLayout).apply {
            removeView(cameraView)
            addView(plain, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // With the maximum forced, the preview takes 4000x3000, the largest size in addCamera, and
        // the capture switches to the maximum-quality mode.
        plain.setForceMaxSnappingSize(true)
        plain.setForceMaxSnappingQuality(true)
        idle()
        assertEquals(Size(4000, 3000), useCase<Preview>().resolution)
        assertEquals(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY, useCase<ImageCapture>().captureMode)
    }

    @Test
    fun `analysis frames reach the handlers as NV21 with the finder rect, one at a time`() {
        // Holds the slow handler for up to 2 s, so a second frame arrives while the first is still
        // being dispatched.
        val release = CountDownLatch(1)
        val slow = object : FrameHandler() {
            val frames = mutableListOf<Frame>()
            // Returns false, so once the latch is released the dispatch goes on to the handlers
            // after it.
            override fun handleFrame(previewFrame: Frame): Boolean {
                frames += previewFrame
                release.await(2, TimeUnit.SECONDS)
                return false
            }
        }
        // Because after's list stays empty at the end, handled ends the dispatch;
        // getAttachedFrameHandler gives the first attached handler of the class, which is handled
        // and not after.
        val handled = RecordingFrameHandler(true)
        val after = RecordingFrameHandler(false)
        cameraView.addFrameHandler(slow)
        cameraView.addFrameHandler(handled)
        cameraView.addFrameHandler(after)
        assertEquals(handled, cameraView.getAttachedFrameHandler(RecordingFrameHandler::class.java))

        // The bytes repeat every 251 positions, which does not divide the 640-byte row, so the
        // rows differ and the array comparison would catch any reordering.
        val bytes = ByteArray(640 * 480 * 3 / 2) { (it % 251).toByte() }
        device().sendFrame(640, 480, bytes)
        // sendFrame returns while slow still blocks on the latch, so the handlers run off the test
        // thread.
        assertTrue(waitUntil { slow.frames.size == 1 })
        // While the first frame is in the handlers the next one is dropped.
        device().sendFrame(640, 480, bytes)
        // Gives the second frame time to arrive and be dropped; slow's count is still 1 below.
        Thread.sleep(100)
        // A handler added on the UI thread meanwhile does not stop this frame's dispatch.
        cameraView.addFrameHandler(RecordingFrameHandler(false))
        release.countDown()
        assertTrue(waitUntil { handled.frames.size == 1 })
        Thread.sleep(100)
        assertEquals(1, slow.frames.size)
        assertTrue(after.frames.isEmpty())

        val frame = handled.frames[0]
        // The back camera's frames arrive unchanged, and only the front camera's frames get
        // mirrored.
        assertArrayEquals(bytes, frame.frame)
        assertEquals(640, frame.width)
        // The back camera's SENSOR_ORIENTATION from setUp.
        assertEquals(90, frame.frameOrientation)
        // The finder rect lies in the frame turned upright, 480 wide and 640 high.
        val finderRect = frame.finderRect!!
        assertTrue(finderRect.left > 0 && finderRect.right < 480 && finderRect.bottom <= 640)
        assertNotNull(frame.visibleRect)

        // A finder outside the camera view drops the frame.
        finder.layout(5000, 0, 6000, 100)
        device().sendFrame(640, 480, bytes)
        Thread.sleep(200)
        assertEquals(1, handled.frames.size)
    }

    @Test
    fun `front camera frames are mirrored`() {
        val handler = RecordingFrameHandler(false)
        cameraView.addFrameHandler(handler)
        cameraView.setCameraModule(CameraModule.FRONT)
        idle()
        assertEquals("1", device().cameraId)

        val bytes = nv21(640, 480)
        // A bright first column; at 90 degrees the mirror flips the columns.
        for (row in 0 until 480) bytes[row * 640] = 235.toByte()
        device().sendFrame(640, 480, bytes)

        assertTrue(waitUntil { handler.frames.isNotEmpty() })
        val mirrored = handler.frames[0].frame
        // Masking with 0xff reads the signed byte as 0 to 255: 235.toByte() is -21 and reads back
        // as 235, above 200, while grey stays at 128; the bright column has moved from index 0 to
        // 639.
        assertTrue((mirrored[0].toInt() and 0xff) < 200)
        assertTrue((mirrored[639].toInt() and 0xff) > 200)
        // Still 90, although camera "1" was registered with 270.
        assertEquals(90, handler.frames[0].frameOrientation)
    }

    @Test
    fun `takePicture hands the device's JPEG to every callback, or reports cancellation`() {
        val events = CaptureEvents(cameraView)
        val pictures = events.pictures
        val others = events.others
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        // Four pictures for the four calls that succeed; the fifth call finds the queue empty.
        repeat(4) { device().queuePicture(jpeg) }

        // Overlapping calls: each picture carries the flag of the call that asked for it.
        val flash = cameraView.findViewById<View>(R.id.flashView)
        // The second argument comes back as CaptureInfo.isCapturedAutomatically, and 90 is the
        // back camera's sensor orientation.
        cameraView.takePicture(false, false)
        cameraView.takePicture(false, true)
        assertTrue(seenWhileRunning { flash.visibility == View.VISIBLE })
        // Both callbacks that CaptureEvents registers get each picture, and the capture count
        // reaches 2.
        assertTrue(waitUntil { pictures.pictures.size == 2 && others.pictures.size == 2 && events.captured == 2 })
        assertArrayEquals(jpeg, pictures.pictures[0].first)
        assertEquals(listOf(CaptureInfo(90, false), CaptureInfo(90, true)), pictures.pictures.map { it.second })

        // Focus first: its picture follows that of the direct call made at once.
        cameraView.takePicture(true, true)
        cameraView.takePicture(false, false)
        assertTrue(waitUntil { pictures.pictures.size == 4 })
        assertEquals(listOf(false, true), pictures.pictures.drop(2).map { it.second.isCapturedAutomatically })
        assertNotNull(device().focusMeteringAction)

        // No picture left on the device: a capture error.
        cameraView.takePicture(false)
        assertTrue(waitUntil { events.cancelled == 1 })
        // When unlicensed, the cancellation is counted at once with no waiting, and the queued
        // picture is never taken, so the count stays at 4 even after sleeping and idling.
        SapSingleton.getInstance().setLicensed(false)
        device().queuePicture(jpeg)
        cameraView.takePicture(false)
        assertEquals(2, events.cancelled)
        Thread.sleep(100)
        idle()
        assertEquals(4, pictures.pictures.size)
    }

    @Test
    fun `tap to focus meters at the touch and draws the result, continuous focus cancels it`() {
        val previewView = cameraView.findViewById<PreviewView>(R.id.camera_preview_view)
        val x = cameraView.width / 2
        val y = cameraView.height / 2
        tap(previewView, x.toFloat(), y.toFloat())
        // Green above red by more than 30 marks a focus that succeeded; after the failed focus
        // below, red must lead by the same margin.
        assertTrue(waitUntil { focusCircleColor(x, y).let { Color.green(it) > Color.red(it) + 30 } })
        // Metering points are normalised to 0..1, so the view's centre maps to 0.5, 0.5.
        val point = device().focusMeteringAction!!.meteringPointsAf[0]
        assertEquals(0.5f, point.x, 0.01f)
        assertEquals(0.5f, point.y, 0.01f)

        // Going back to continuous focus cancels metering and leaves no action on the device.
        cameraView.continuousFocus()
        assertNull(device().focusMeteringAction)

        device().setFocusResult(false)
        tap(previewView, x.toFloat(), y.toFloat())
        assertTrue(waitUntil { focusCircleColor(x, y).let { Color.red(it) > Color.green(it) + 30 } })
    }

    @Test
    fun `metering points follow the scale type, an invalid factory gives a point outside 0 to 1`() {
        val info = device().cameraInfo
        val display = cameraView.display
        // A portrait view of 1000 by 2000 px against a landscape 1920x1080 image, so the scale
        // types crop or letterbox it in different ways.
        fun factory(resolution: Size?, scaleType: PreviewView.ScaleType) =
            PreviewViewMeteringPointFactory(display, info, resolution, scaleType, 1000, 2000)

        val fillCenter = factory(Size(1920, 1080), PreviewView.ScaleType.FILL_CENTER)
        val fitCenter = factory(Size(1920, 1080), PreviewView.ScaleType.FIT_CENTER)
        val fillStart = factory(Size(1920, 1080), PreviewView.ScaleType.FILL_START)
        // 500, 1000 is the view's centre, so it maps to the image centre whatever the scale type.
        assertEquals(0.5f, fillCenter.createPoint(500f, 1000f).x, 0.01f)
        assertEquals(0.5f, fitCenter.createPoint(500f, 1000f).y, 0.01f)
        // The view's corner: a corner of the image for FILL_START, inside the cropped image for
        // FILL_CENTER, outside the letterboxed image for FIT_CENTER.
        val inside = { v: Float -> v > 0.01f && v < 0.99f }
        val outside = { v: Float -> v < -0.01f || v > 1.01f }
        val startCorner = fillStart.createPoint(0f, 0f)
        // Neither inside nor outside leaves each coordinate within 0.01 of 0 or 1, which is an
        // exact corner of the image.
        assertTrue(listOf(startCorner.x, startCorner.y).none { inside(it) || outside(it) })
        val fillCorner = fillCenter.createPoint(0f, 0f)
        assertTrue(listOf(fillCorner.x, fillCorner.y).any(inside) && listOf(fillCorner.x, fillCorner.y).none(outside))
        val fitCorner = fitCenter.createPoint(0f, 0f)
        assertTrue(listOf(fitCorner.x, fitCorner.y).any(outside))

        // Without a resolution the point comes out as (2, 2), outside 0..1 on both axes.
        val invalid = factory(null, PreviewView.ScaleType.FILL_CENTER).createPoint(10f, 10f)
        assertEquals(2f, invalid.x)
        assertEquals(2f, invalid.y)
    }

    @Test
    fun `zoom is clamped to the camera's and the user's range, pinch zooms, the torch follows useFlash`() {
        val zoom = { device().cameraInfo.zoomState.value!!.zoomRatio }
        // 8 lies inside the camera's 0.6 to 10, so it is kept.
        cameraView.setPhysicalZoom(8f)
        idle()
        assertEquals(8f, zoom(), 0.001f)
        // Narrowing the range to 1 to 5 clamps the current zoom of 8 down to 5.
        cameraView.setPhysicalZoomRange(ZoomRange(1f, 5f))
        idle()
        assertEquals(5f, zoom(), 0.001f)
        // The camera allows 0.7, but it is below the user's minimum of 1, so the zoom becomes 1.
        cameraView.setPhysicalZoom(0.7f)
        idle()
        assertEquals(1f, zoom(), 0.001f)
        cameraView.setUiZoomLevel(3f)
        idle()
        assertEquals(3f, zoom(), 0.001f)
        // A minimum of 0.1, below the camera's 0.6, is rejected.
        assertThrows(CameraConfigurationException::class.java) { cameraView.setPhysicalZoomRange(ZoomRange(0.1f, 5f)) }
        // A range above the camera's maximum zooms to that maximum.
        cameraView.setPhysicalZoomRange(ZoomRange(12f, 20f))
        idle()
        assertEquals(10f, zoom(), 0.001f)
        cameraView.setPhysicalZoomRange(ZoomRange(1f, 5f))
        cameraView.setUiZoomLevel(3f)
        idle()
        // A minimum above the maximum is rejected, and the range of 1 to 5 with zoom 3 set just
        // before is where the pinch starts.
        assertThrows(CameraConfigurationException::class.java) { cameraView.setPhysicalZoomRange(ZoomRange(5f, 2f)) }

        var pinched = 0f
        cameraView.pinchToZoomListener = object : GalleroCameraXView.PinchToZoomCallback {
            override fun onPinchedToValue(zoomRatio: Float) { pinched = zoomRatio }
        }
        // The pinch raises the zoom above 3, and the callback gets the ratio it ended at.
        pinch(cameraView.findViewById(R.id.camera_preview_view))
        idle()
        assertTrue(zoom() > 3f)
        assertEquals(zoom(), pinched, 0.001f)

        cameraView.useFlash(true)
        idle()
        assertTrue(cameraView.isFlashEnabled)
        cameraView.useFlash(false)
        idle()
        assertFalse(cameraView.isFlashEnabled)
    }

    @Test
    fun `options rebind with the lens, extension, focus lock and orientation`() {
        cameraView.setCameraModule(CameraModule.FRONT)
        idle()
        assertEquals("1", device().cameraId)
        cameraView.setCameraModule(CameraModule.BACK)
        idle()
        assertEquals("0", device().cameraId)

        // Camera "0" offers the AUTO extension, and with auto adjustment on, the rebind uses it.
        CameraDeviceStandIn.forCamera("0").setAvailableExtensions(ExtensionMode.AUTO)
        cameraView.setSnappingAutoAdjustment(true)
        // Locking focus turns autofocus off and sets LENS_FOCUS_DISTANCE to the camera's
        // LENS_INFO_MINIMUM_FOCUS_DISTANCE, 8 from addCamera; Camera2 gives both in diopters, so 8
        // means focus at 1/8 m, which is 12.5 cm.
        cameraView.lockMinFocusDistance(true)
        rebind()
        assertEquals(ExtensionMode.AUTO, device().extensionMode)
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, device().getCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(8f, device().getCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE))

        // The orientation locks change the activity's requested orientation at once, with no
        // rebind.
        cameraView.lockToLandscape(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        cameraView.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        cameraView.lockToPortrait(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)

        // With the screen locked but not the picture, the device turning to 90 degrees turns
        // capture and analysis, not the preview.
        rebind()
        val sensorManager = activity.getSystemService(SensorManager::class.java)
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The arguments are the sensor, accuracy 3, timestamp 0 and the values, which put all of
        // gravity on the negative x axis.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEvent(accelerometer, 3, 0, floatArrayOf(-9.8f, 0f, 0f)))
        assertEquals(Surface.ROTATION_270, useCase<ImageCapture>().targetRotation)
        assertEquals(Surface.ROTATION_270, useCase<ImageAnalysis>().targetRotation)
        assertEquals(Surface.ROTATION_0, useCase<Preview>().targetRotation)

        // The display turning updates the target rotation of every use case.
        shadowOf(cameraView.display).setRotation(Surface.ROTATION_90)
        idle()
        assertEquals(Surface.ROTATION_90, useCase<ImageCapture>().targetRotation)
        assertEquals(Surface.ROTATION_90, useCase<ImageAnalysis>().targetRotation)
        assertEquals(Surface.ROTATION_90, useCase<Preview>().targetRotation)

        // FIT_IN becomes FIT_CENTER on the inner PreviewView at once.
        cameraView.setPreviewMode(CameraPreviewMode.FIT_IN)
        assertEquals(PreviewView.ScaleType.FIT_CENTER, cameraView.findViewById<PreviewView>(R.id.camera_preview_view).scaleType)
    }
}
