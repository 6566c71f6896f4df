/*
 * Notified when the camera has captured an image.
 */
package io.gallero.sdk.camera

interface CaptureCallback {
    fun onImageCaptured()
}
