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

/**
 * Runs the main looper, its clock moving along with real time, until the condition holds while
 * worker threads go on; false on timeout.
 */
fun waitUntil(timeoutMs: Long = 3000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleFor(5)
        if (condition()) return true
        Thread.sleep(5)
    }
    return condition()
}

/** Runs main-looper tasks one at a time; true once the condition held after any of them. */
fun seenWhileRunning(timeoutMs: Long = 3000, condition: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        if (condition()) return true
    }
    return false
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
