/*
 * A mutable finder view id that a camera view reads.
 */
package io.gallero.sdk.ui.camera.util

/**
 * Gives the id of the finder view that a camera view crops its frames to.
 */
interface FinderViewAttributeHandler {
    var finderViewId: Int
}
