/*
 * Unchecked exception for missing or invalid camera parameters; Utils throws it.
 */
package io.gallero.sdk.exceptions.camera

class CameraParametersException(message: String) : RuntimeException(message)
