/*
 * Shows one camera container, picks its engine from the intent extra, and records in order every
 * frame, picture and cancelled picture the library reports. onCreate builds the container and
 * registers a frame handler, a picture callback and a cancellation callback. The first frame that
 * arrives asks for one picture, and the host reads the records afterwards. The list of records is
 * synchronized because frame reports and the host's read can happen on different threads. onResume
 * and onPause pass the activity's lifecycle on to the container, so the container must be set in
 * onCreate before either of them runs.
 */
package io.gallero.sdk.example

import android.os.Bundle
import androidx.core.app.ComponentActivity
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A camera screen: the engine named by the intent, a finder, a frame handler that takes a picture
 * once the first frame has come in, and a picture callback.
 */
class ExampleActivity : ComponentActivity() {
    private lateinit var container: GalleroCameraContainerView
    /**
     * Set by the first frame that arrives, so only one picture is requested however many frames
     * follow.
     */
    private val pictureRequested = AtomicBoolean(false)

    /** What the library reported, in order. */
    val reports: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        container = findViewById(R.id.camera_container)
        // valueOf throws IllegalArgumentException for a name that is not a CameraType; a missing
        // extra falls back to CAMERA_X.
        container.cameraType = GalleroCameraContainerView.CameraType.valueOf(
            intent.getStringExtra(EXTRA_ENGINE) ?: GalleroCameraContainerView.CameraType.CAMERA_X.name
        )
        container.addFrameHandler(object : FrameHandler() {
            override fun handleFrame(previewFrame: Frame): Boolean {
                reports += "frame ${previewFrame.width}x${previewFrame.height}, finder ${previewFrame.finderRect}"
                // compareAndSet lets exactly one frame win, even when frames come in on more than
                // one thread.
                if (pictureRequested.compareAndSet(false, true)) {
                    runOnUiThread { container.takePicture(false) }
                }
                // Returning false leaves the frame to any handler added after this one.
                return false
            }
        })
        container.addPictureCallback(object : PictureCallback() {
            override fun onPictureTaken(image: ByteArray, captureInfo: CaptureInfo) {
                reports += "picture of ${image.size} bytes, $captureInfo"
            }
        })
        container.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureCancelled() {
                reports += "picture cancelled"
            }
        })
    }

    override fun onResume() {
        super.onResume()
        container.onResume()
    }

    override fun onPause() {
        container.onPause()
        super.onPause()
    }

    companion object {
        const val EXTRA_ENGINE = "engine"
    }
}
