/*
 * Declares the listener through which an automatic snap reports its countdown in milliseconds, its
 * cancellation and its completion.
 */
package io.gallero.sdk.camera.autosnapping

interface IAutoSnappingController {

    /**
     * Told when an automatic snap is coming, was called off, or was taken.
     */
    interface AutoSnappingStateListener {
        fun onAutoSnappingIn(ms: Long)

        fun onAutoSnappingCanceled()

        fun onAutoSnappingFinished()
    }
}
