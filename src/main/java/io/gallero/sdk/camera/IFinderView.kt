/*
 * Lets a finder overlay place itself against the shown preview, using the sizes and mode that the
 * camera views pass to setCameraParameters.
 */
package io.gallero.sdk.camera

/**
 * A view that frames part of the camera preview. The camera views tell it the size of the preview
 * frame, oriented as displayed, and how the preview is scaled into the view.
 */
interface IFinderView {
    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode)
}
