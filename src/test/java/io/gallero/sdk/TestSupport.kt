package io.gallero.sdk

import android.os.Looper
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.PictureCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until the condition holds, while worker threads go on; false on timeout. */
fun waitUntil(timeoutMs: Long = 3000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return true
        Thread.sleep(5)
    }
    return condition()
}

/** XML attributes that link a camera view to the finder view with id android.R.id.custom. */
fun finderLinkAttrs() = Robolectric.buildAttributeSet()
    .addAttribute(R.attr.finder_view_id, "@android:id/custom")
    .build()

class RecordingFrameHandler(private val handled: Boolean) : FrameHandler() {
    val frames = CopyOnWriteArrayList<Frame>()

    override fun handleFrame(previewFrame: Frame): Boolean {
        frames.add(previewFrame)
        return handled
    }
}

class RecordingPictureCallback : PictureCallback() {
    val pictures = CopyOnWriteArrayList<Pair<ByteArray, CaptureInfo>>()

    override fun onPictureTaken(image: ByteArray, captureInfo: CaptureInfo) {
        pictures.add(image to captureInfo)
    }
}
