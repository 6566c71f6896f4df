/*
 * Chooses which camera, back or front, a camera view opens.
 */
package io.gallero.sdk.camera

enum class CameraModule {
    BACK,
    FRONT
}
