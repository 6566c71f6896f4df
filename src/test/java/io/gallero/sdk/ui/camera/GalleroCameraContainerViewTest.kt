/*
 * Tests the camera container under Robolectric: choosing a camera engine by type, passing
 * lifecycle events and settings to it, linking it to a finder overlay, and building the CameraX
 * configuration. setUp registers one back-facing camera with id 0 for both the legacy Camera API
 * and camera2. That camera has sensor orientation 90, a 1x to 8x zoom range and a single 640x480
 * output. setUp also marks the SDK licensed through SapSingleton, and tearDown clears that flag.
 * Each test builds its container through container(), and frames sent to the bound camera device
 * are collected by a RecordingFrameHandler.
 */
package io.gallero.sdk.ui.camera

import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Range
import android.util.Size
import android.widget.FrameLayout
import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager
import androidx.camera.camera2.internal.ScanbotCamera2DeviceSurfaceManager
import androidx.camera.lifecycle.CameraDeviceStandIn
import androidx.core.app.ComponentActivity
import io.gallero.sdk.AspectRatio
import io.gallero.sdk.RecordingFrameHandler
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.finderLinkAttrs
import io.gallero.sdk.idle
import io.gallero.sdk.idleFor
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.waitUntil
import org.junit.After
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@Suppress("deprecation")
@RunWith(RobolectricTestRunner::class)
class GalleroCameraContainerViewTest {
    private lateinit var activity: ComponentActivity
    private lateinit var root: FrameLayout

    @Before
    fun setUp() {
        // The licence flag is process-wide, so tearDown sets it back to false after every test.
        SapSingleton.getInstance().setLicensed(true)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        // This 1x to 8x range caps the camera's zoom in the zoom finder test, even when the
        // finder's own level goes up to 100.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        root = FrameLayout(activity)
        activity.setContentView(root)
    }

    @After
    fun tearDown() {
        SapSingleton.getInstance().setLicensed(false)
    }

    /** A container, with a finder inside it linked by the container's own XML attribute. */
    private fun container(): GalleroCameraContainerView {
        // The container's attribute names android.R.id.custom as the finder, which is why both
        // engine tests expect that id as finderViewId.
        val container = GalleroCameraContainerView(activity, finderLinkAttrs())
        container.addView(FinderOverlayView(activity, null).apply { id = android.R.id.custom })
        root.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return container
    }

    @Test
    fun `camera type picks the engine at index 0 and every call needs one`() {
        val container = container()
        // Before a camera type is set there is no engine, so calls that need one throw
        // IllegalStateException, while the frame-handler lookup just returns null.
        assertThrows(IllegalStateException::class.java) { container.takePicture(false) }
        assertThrows(IllegalStateException::class.java) { container.isFlashEnabled }
        assertNull(container.getAttachedFrameHandler(RecordingFrameHandler::class.java))

        container.cameraType = GalleroCameraContainerView.CameraType.CAMERA_X
        // The engine is inserted at index 0, ahead of the finder, which moves to index 1.
        assertTrue(container.getChildAt(0) is GalleroCameraXView)
        assertTrue(container.getChildAt(1) is FinderOverlayView)
        container.cameraType = GalleroCameraContainerView.CameraType.CWAC_CAMERA
        assertTrue(container.getChildAt(0) is GalleroCameraView)
        // Switching type replaces the engine rather than adding a second one.
        assertEquals(2, container.childCount)
        container.delayAfterFocusCompleteMs = 80
        // Settings made on the container are forwarded to the current engine.
        assertEquals(80L, (container.getChildAt(0) as IGalleroCameraView).delayAfterFocusCompleteMs)
        container.cameraType = null
        // Clearing the type removes the engine and leaves only the finder.
        assertEquals(1, container.childCount)
    }

    @Test
    fun `CameraX engine binds to the container's lifecycle and crops to the container's finder`() {
        val container = container()
        container.cameraType = GalleroCameraContainerView.CameraType.CAMERA_X
        assertEquals(android.R.id.custom, (container.getChildAt(0) as FinderViewAttributeHandler).finderViewId)
        var opened = 0
        container.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() { opened++ }
        })
        val handler = RecordingFrameHandler(false)
        container.addFrameHandler(handler)
        idle()

        // Resuming the container opens the camera; the open callback fires once and a device
        // becomes bound.
        container.onResume()
        idle()
        val device = CameraDeviceStandIn.bound()!!
        assertEquals(1, opened)
        // 640 * 480 * 3 / 2 is the size of a 4:2:0 YUV frame at 12 bits per pixel, i.e. 460800
        // bytes.
        device.sendFrame(640, 480, ByteArray(640 * 480 * 3 / 2))
        assertTrue(waitUntil { handler.frames.isNotEmpty() })
        // The frame carries a finder rect because the engine is linked to the container's finder.
        assertNotNull(handler.frames[0].finderRect)

        // Paused, the camera sends no frames; closed, it is unbound.
        container.onPause()
        idle()
        device.sendFrame(640, 480, ByteArray(640 * 480 * 3 / 2))
        // A dropped frame gives no event to wait for, so the test waits a fixed time; the handler
        // must still hold only the first frame.
        Thread.sleep(100)
        assertEquals(1, handler.frames.size)
        // Closing goes further than pausing: afterwards no device is bound at all.
        container.onCloseCamera()
        idle()
        assertNull(CameraDeviceStandIn.bound())
    }

    @Test
    fun `legacy engine follows the container's lifecycle and reports opening 300 ms late`() {
        val container = container()
        container.cameraType = GalleroCameraContainerView.CameraType.CWAC_CAMERA
        val cameraView = container.getChildAt(0) as GalleroCameraView
        assertEquals(android.R.id.custom, cameraView.finderViewId)
        var opened = 0
        container.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() { opened++ }
        })
        idle()

        container.onResume()
        // After 100 ms camera 0 is already open but the callback has not fired; it comes only
        // after a further 300 ms.
        idleFor(100)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals(0, opened)
        idleFor(300)
        assertEquals(1, opened)

        container.onPause()
        idle()
        // After the pause the engine reports the flash as off.
        assertFalse(cameraView.isFlashEnabled)
    }

    @Test
    fun `an external lifecycle owner replaces the container's own`() {
        val container = container()
        // The activity is already resumed, so with it as owner the CameraX engine binds once the
        // type is set, with no container.onResume() call.
        container.setLifecycleOwner(activity)
        container.cameraType = GalleroCameraContainerView.CameraType.CAMERA_X
        idle()
        assertNotNull(CameraDeviceStandIn.bound())

        // The container's onPause no longer stops the camera.
        container.onPause()
        idle()
        // A handler added after the pause still receives frames, which shows the camera kept
        // running.
        val handler = RecordingFrameHandler(false)
        container.addFrameHandler(handler)
        CameraDeviceStandIn.bound()!!.sendFrame(640, 480, ByteArray(640 * 480 * 3 / 2))
        assertTrue(waitUntil { handler.frames.isNotEmpty() })
    }

    @Test
    fun `zoom finder clamps its level, resizes the finder and zooms the sibling camera`() {
        val parent = FrameLayout(activity)
        val cameraView = GalleroCameraXView(activity)
        val zoomFinder = ZoomFinderOverlayView(activity, null)
        // A 1:1 finder, so its width follows its height when the zoom changes.
        zoomFinder.setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))
        parent.addView(cameraView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        parent.addView(zoomFinder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(parent)
        idle()
        // Reads the zoom ratio the bound camera reports; the zoom finder reaches that camera as a
        // sibling in the same parent.
        val zoom = { CameraDeviceStandIn.bound()!!.cameraInfo.zoomState.value!!.zoomRatio }
        // Left padding at 1x, the baseline for the 2x comparison below.
        val oneXLeft = zoomFinder.overlayLeftPadding

        zoomFinder.zoomLevel = 2f
        idle()
        assertEquals(2f, zoom(), 0.001f)
        // The finder, 100 px high at 1x and 1:1, is 200 px wide at 2x.
        assertEquals(oneXLeft - 50, zoomFinder.overlayLeftPadding)

        // The finder keeps its level between 1 and 100: 0.5 rises to 1 and 150 falls to 100.
        zoomFinder.zoomLevel = 0.5f
        assertEquals(1f, zoomFinder.zoomLevel)
        zoomFinder.zoomLevel = 150f
        assertEquals(100f, zoomFinder.zoomLevel)
        idle()
        // The camera stops at the 8x maximum set up in setUp, whatever level the finder holds.
        assertEquals(8f, zoom(), 0.001f)
    }

    @Test
    fun `the config provider makes the custom surface manager for the one device it names`() {
        // The interface's default members alone supply the CameraX config under test.
        val provider = object : GalleroCameraXConfigProvider {}
        val cameraManager = activity.getSystemService(CameraManager::class.java)
        // Builds a new manager for camera id 0 on each call, so each check sees the current Build
        // values.
        fun manager() = provider.cameraXConfig.deviceSurfaceManagerProvider!!.newInstance(activity, cameraManager, setOf("0"))

        // On an ordinary device the stock Camera2DeviceSurfaceManager is made.
        assertTrue(manager() is Camera2DeviceSurfaceManager)
        assertFalse(manager() is ScanbotCamera2DeviceSurfaceManager)

        ShadowBuild.setManufacturer("Mitac_International_Corp")
        ShadowBuild.setModel("Kiron RC9855W")
        // The named device alone is not enough at the test's SDK level; the custom manager also
        // needs SDK_INT at M.
        assertFalse(manager() is ScanbotCamera2DeviceSurfaceManager)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            assertTrue(manager() is ScanbotCamera2DeviceSurfaceManager)
        } finally {
            // Restored in finally, even if the assertion fails, because SDK_INT is a static field
            // that outlives this test.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
