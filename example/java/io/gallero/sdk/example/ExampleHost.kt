/*
 * Runs ExampleActivity under Robolectric as a JUnit test started from main, gives the chosen
 * engine a back camera, three preview frames and a picture, and prints what the activity recorded.
 * main passes the engine name to the test through a system property, because JUnitCore creates the
 * test class itself and takes no arguments. The test lists the camera for both the legacy and the
 * camera2 APIs and starts the activity. It then feeds frames the way the chosen engine reads them,
 * letting the looper and the worker threads run between steps.
 */
package io.gallero.sdk.example

import android.content.Intent
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.ViewGroup
import androidx.camera.lifecycle.CameraDeviceStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host's part: Android here is Robolectric. Starts ExampleActivity with the engine given as
 * the first argument (CAMERA_X or CWAC_CAMERA), lists one back camera, hands it frames and a
 * picture, and prints what the library reported.
 */
object ExampleHost {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ENGINE_PROPERTY, args.firstOrNull() ?: "CAMERA_X")
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 only when the test passed, so a calling script can check the run.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    const val ENGINE_PROPERTY = "example.engine"
}

@Suppress("deprecation")
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Set by main; the !! fails when the test is started some other way.
        val engine = System.getProperty(ExampleHost.ENGINE_PROPERTY)!!
        // Must come before the activity starts, so that the engine finds a camera when the
        // container resumes.
        listBackCamera()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_ENGINE, engine)
        // setup() takes the activity through create, start and resume, so the container has
        // already been resumed here.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        runLooper(100)

        println("engine: $engine")
        if (engine == "CAMERA_X") {
            val device = CameraDeviceStandIn.bound() ?: error("no camera bound")
            // Queued before any frame is sent, because the first frame makes the activity ask for
            // a picture.
            device.queuePicture(byteArrayOf(-1, -40, -1, -39))
            repeat(3) {
                // A YUV 4:2:0 sized buffer: 640 * 480 * 3 / 2 = 460800 bytes.
                device.sendFrame(640, 480, ByteArray(640 * 480 * 3 / 2))
                runLooper(200)
            }
        } else {
            val camera = legacyCamera(activity)
            val size = camera.parameters.previewSize
            repeat(3) {
                // Sized from the preview size that the legacy engine set on the camera.
                shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
                runLooper(200)
            }
        }
        // Extra time so that a picture requested by a frame can reach the callback before the
        // records are read.
        runLooper(500)

        // toList copies the synchronized list before printing, while late reports may still
        // arrive.
        activity.reports.toList().forEach { println(it) }
        ShadowLog.getLogsForTag("SapSingleton").forEach { println("licence: ${it.msg}") }
    }

    private fun listBackCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).addOutputSize(Size(1920, 1080)).build())
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    /** The legacy engine's open camera: the container's first child holds the engine's camera view. */
    private fun legacyCamera(activity: ExampleActivity): Camera {
        val container = activity.findViewById<ViewGroup>(R.id.camera_container)
        val engineView = (container.getChildAt(0) as ViewGroup).getChildAt(0)
        val field = com.commonsware.cwac.camera.a::class.java.getDeclaredField("openCamera")
        field.isAccessible = true
        return field.get(engineView) as Camera
    }

    /** Lets worker threads and the main looper run for about the given time. */
    private fun runLooper(ms: Long) {
        // Each step moves the looper clock 10 ms and sleeps 10 ms of real time, so 100 ms means
        // ten steps.
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
