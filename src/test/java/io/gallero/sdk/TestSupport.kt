/*
 * Test helpers that drive Robolectric's paused main looper alongside real worker threads, record
 * what camera views deliver and send touch gestures. The recorders keep what they receive in
 * CopyOnWriteArrayList, because frames and pictures can arrive off the main thread while tests
 * read them. waitUntil and seenWhileRunning differ in how they run the looper. waitUntil drains it
 * in 5 ms steps of clock time. seenWhileRunning runs single tasks, so states that last only
 * briefly stay visible to the condition.
 */
package io.gallero.sdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.CaptureInfo
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.PictureCallback
import io.gallero.sdk.ui.camera.IGalleroCameraView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs every main-looper task that is due now, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the looper clock forward, running tasks as they fall due.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Runs the main looper, its clock moving along with real time, until the condition holds while
 * worker threads go on; false on timeout.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleFor(5)
        if (condition()) return true
        Thread.sleep(5)
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return condition()
}

/** Runs main-looper tasks one at a time; true once the condition held after any of them. */
fun seenWhileRunning(timeoutMs: Long = 3000, condition: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Sleeps only when nothing is queued, so work posted by worker threads is picked up as
        // soon as it arrives.
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        if (condition()) return true
    }
    return false
}

/** XML attributes that link a camera view to the finder view with id android.R.id.custom. */
fun finderLinkAttrs() = Robolectric.buildAttributeSet()
    .addAttribute(R.attr.finder_view_id, "@android:id/custom")
    .build()

/**
 * handled is what every frame returns, and it decides whether handlers added after this one see
 * the frame.
 */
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

/** Two picture callbacks, the capture callback and the cancellations of a camera view. */
class CaptureEvents(view: IGalleroCameraView) {
    val pictures = RecordingPictureCallback()
    val others = RecordingPictureCallback()
    /**
     * Volatile because the capture and cancellation callbacks may run on a thread other than the
     * test's.
     */
    @Volatile
    var captured = 0
    @Volatile
    var cancelled = 0

    init {
        view.addPictureCallback(pictures)
        view.addPictureCallback(others)
        view.setCaptureCallback(object : CaptureCallback {
            override fun onImageCaptured() { captured++ }
        })
        view.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureCancelled() { cancelled++ }
        })
    }
}

/** Two fingers moving apart. */
fun pinch(view: View) {
    val start = SystemClock.uptimeMillis()
    fun event(time: Long, action: Int, spread: Float): MotionEvent {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { i ->
            MotionEvent.PointerCoords().apply {
                x = view.width / 2f + (if (i == 0) -spread else spread)
                y = view.height / 2f
                pressure = 1f
                size = 1f
            }
        }
        return MotionEvent.obtain(start, time, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
    // The second pointer goes down at index 1, 100 px from the first.
    view.dispatchTouchEvent(event(start, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f))
    for (step in 1..5) {
        // Each move widens the gap between the fingers by 60 px, from 100 to 400 px, 20 ms apart.
        view.dispatchTouchEvent(event(start + step * 20L, MotionEvent.ACTION_MOVE, 50f + step * 30f))
    }
}
