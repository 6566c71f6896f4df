/*
 * Defines the base for consumers of camera preview frames. A Frame bundles one buffer with its
 * size, orientation, finder and visible rectangles, and finder thresholds, and subclasses
 * implement handleFrame to consume it. processFrame and processResult both check isEnabled first,
 * so switching a handler off stops frame handling and result delivery without unregistering it.
 */
package io.gallero.sdk.camera

import android.graphics.Rect
import android.graphics.RectF

abstract class FrameHandler {
    data class Frame(
        val frame: ByteArray,
        val width: Int,
        val height: Int,
        val frameOrientation: Int,
        val finderRect: Rect?,
        val visibleRect: RectF?,
        val finderInnerThresholdPx: Int,
        val finderOuterThresholdPx: Int
    ) {
        // Frame buffers are compared by size only, not by content
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Frame

            if (frame.size != other.frame.size) return false
            if (width != other.width) return false
            if (height != other.height) return false
            if (frameOrientation != other.frameOrientation) return false
            if (finderRect != other.finderRect) return false
            if (visibleRect != other.visibleRect) return false
            if (finderInnerThresholdPx != other.finderInnerThresholdPx) return false
            if (finderOuterThresholdPx != other.finderOuterThresholdPx) return false

            return true
        }

        override fun hashCode(): Int {
            // Hashes only the buffer length, mirroring equals, so two frames with the same size
            // and settings hash alike whatever their bytes.
            var result = frame.size.hashCode()
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + frameOrientation
            result = 31 * result + (finderRect?.hashCode() ?: 0)
            result = 31 * result + (visibleRect?.hashCode() ?: 0)
            result = 31 * result + finderInnerThresholdPx
            result = 31 * result + finderOuterThresholdPx
            return result
        }
    }

    /**
     * Enables and disables this frame handler
     */
    open var isEnabled = true

    fun processFrame(previewFrame: Frame): Boolean {
        // A disabled handler returns false without calling handleFrame; isEnabled is read only
        // once, so turning it off during handleFrame does not stop that call.
        if (!isEnabled) return false
        return handleFrame(previewFrame)
    }

    /**
     * Runs the given block only while this frame handler is enabled
     */
    fun processResult(block: () -> Boolean): Boolean {
        if (!isEnabled) return false
        return block()
    }

    abstract fun handleFrame(previewFrame: Frame): Boolean
}
