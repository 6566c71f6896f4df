/*
 * Unchecked exception for a camera that cannot be configured.
 */
package io.gallero.sdk.exceptions.camera

class CameraConfigurationException(message: String) : RuntimeException(message)
