/*
 * Lets one callback serve both engines. onPictureTaken passes on the orientation and the automatic
 * flag with an empty finder rect list, so a subclass that overrides it bypasses
 * onPictureTakenInternal.
 */
package io.gallero.sdk.camera

import android.graphics.PointF

/**
 * Receives pictures from both engines: the legacy CameraHost calls onPictureTakenInternal, the
 * CameraX view calls onPictureTaken, which hands on to onPictureTakenInternal unless overridden.
 */
abstract class BasePictureCallback {

    abstract fun onPictureTakenInternal(image: ByteArray, imageOrientation: Int, finderRect: List<PointF>, isCapturedAutomatically: Boolean)

    open fun onPictureTaken(image: ByteArray, captureInfo: CaptureInfo) {
        onPictureTakenInternal(image, captureInfo.imageOrientation, emptyList(), captureInfo.isCapturedAutomatically)
    }
}
