/*
 * Notified when a requested picture is cancelled before it is taken.
 */
package io.gallero.sdk.camera

interface CameraTakePictureCallback {
    fun onTakePictureCancelled()
}
