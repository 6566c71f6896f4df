/*
 * Notified once a camera is opened; NULL is a callback that does nothing.
 */
package io.gallero.sdk.camera

interface CameraOpenCallback {
    fun onCameraOpened()

    companion object {
        @JvmField
        val NULL: CameraOpenCallback = object : CameraOpenCallback {
            override fun onCameraOpened() {}
        }
    }
}
