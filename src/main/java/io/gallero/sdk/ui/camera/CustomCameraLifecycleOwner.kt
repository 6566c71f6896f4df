/*
 * Holds a LifecycleRegistry that the container moves between CREATED, RESUMED and DESTROYED. Every
 * move goes through moveTo, which ignores all requests once the lifecycle is destroyed.
 */
package io.gallero.sdk.ui.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A lifecycle that the camera container drives by hand: started while the camera should run,
 * stopped when paused, destroyed when the camera is closed for good.
 */
class CustomCameraLifecycleOwner : LifecycleOwner {

    /**
     * Starts at CREATED, so observers see no started state until startCamera is called.
     */
    private val lifecycleRegistry = LifecycleRegistry(this).apply {
        currentState = Lifecycle.State.CREATED
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    fun startCamera() {
        // Moving from CREATED to RESUMED also takes observers through STARTED.
        moveTo(Lifecycle.State.RESUMED)
    }

    fun stopCamera() {
        moveTo(Lifecycle.State.CREATED)
    }

    fun destroyCamera() {
        moveTo(Lifecycle.State.DESTROYED)
    }

    // A destroyed lifecycle cannot start again.
    private fun moveTo(state: Lifecycle.State) {
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.currentState = state
        }
    }
}
