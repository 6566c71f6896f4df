/*
 * A single callback that receives each new UI zoom level as a float.
 */
package io.gallero.sdk.ui.camera

/**
 * Follows the zoom level of a ZoomFinderOverlayView.
 */
interface UiZoomDelegate {
    fun setUiZoomLevel(zoomLevel: Float)
}
