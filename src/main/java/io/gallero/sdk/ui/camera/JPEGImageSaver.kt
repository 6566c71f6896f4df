/*
 * Turns a captured ImageProxy into a byte array plus a CaptureInfo marked as not automatic, then
 * calls onImageSaved through the executor.
 */
package io.gallero.sdk.ui.camera

import androidx.camera.core.ImageProxy
import io.gallero.sdk.camera.CaptureInfo
import java.util.concurrent.Executor

/**
 * Copies the JPEG bytes out of a captured image, closes the image and hands the bytes on, with
 * the image rotation, through the executor.
 */
class JPEGImageSaver(
    private val image: ImageProxy,
    private val executor: Executor,
    private val onImageSaved: (ByteArray, CaptureInfo) -> Unit
) : Runnable {

    override fun run() {
        val captureInfo = CaptureInfo(image.imageInfo.rotationDegrees, false)
        val bytes = try {
            val buffer = image.planes[0].buffer
            // Rewinds so the copy starts at the first byte, whatever the buffer's position is.
            buffer.rewind()
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } finally {
            // Closed in finally so the image is released even if the copy throws; the callback
            // only ever gets the copy.
            image.close()
        }
        executor.execute { onImageSaved(bytes, captureInfo) }
    }
}
