/*
 * Adapts the host's internal picture delivery to onPictureTaken, wrapping orientation and
 * auto-capture flag in CaptureInfo and dropping the finder points.
 */
package io.gallero.sdk.camera

import android.graphics.PointF

abstract class PictureCallback : BasePictureCallback() {

    abstract override fun onPictureTaken(image: ByteArray, captureInfo: CaptureInfo)

    public override fun onPictureTakenInternal(image: ByteArray, imageOrientation: Int, finderRect: List<PointF>, isCapturedAutomatically: Boolean) {
        onPictureTaken(image, CaptureInfo(imageOrientation, isCapturedAutomatically))
    }

    companion object {
        @JvmField
        val NULL = object : PictureCallback() {
            override fun onPictureTaken(image: ByteArray, captureInfo: CaptureInfo) {
                // Empty callback
            }
        }
    }
}
