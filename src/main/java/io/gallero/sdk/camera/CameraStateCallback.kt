/*
 * Notified when a camera view resumes or pauses its camera.
 */
package io.gallero.sdk.camera

interface CameraStateCallback {
    fun onResume()

    fun onPause()
}
