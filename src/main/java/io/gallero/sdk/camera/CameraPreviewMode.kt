/*
 * Selects how the preview frame is scaled into its view.
 */
package io.gallero.sdk.camera

/**
 * FIT_IN shows the whole preview frame inside the view, FILL_IN covers the view and crops the
 * frame.
 */
enum class CameraPreviewMode {
    FIT_IN,
    FILL_IN
}
