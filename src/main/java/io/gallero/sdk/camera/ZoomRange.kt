package io.gallero.sdk.camera

/**
 * The CameraX view reads both ends as zoom ratios. The legacy CameraView reads them as fractions
 * of the camera's max zoom index, so the no-argument range, 0 to 1, allows every zoom step.
 */
data class ZoomRange(
    val minZoomRatio: Float = 0f,
    val maxZoomRatio: Float = 1f
)
