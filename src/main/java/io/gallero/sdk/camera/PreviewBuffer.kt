/*
 * Adds, removes and finds frame handlers; the lookup returns a handler of the given class, typed,
 * or null.
 */
package io.gallero.sdk.camera

/**
 * The frame handlers that receive the camera preview frames.
 */
interface PreviewBuffer {
    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T?
}
