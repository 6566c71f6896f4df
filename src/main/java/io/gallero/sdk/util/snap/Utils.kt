/*
 * Picks picture sizes, checks for a torch and sets focus modes on legacy Camera.Parameters.
 * Nothing changes when the wanted mode is not supported.
 */
package io.gallero.sdk.util.snap

import android.hardware.Camera
import io.gallero.sdk.exceptions.camera.CameraParametersException
import kotlin.math.abs

@Suppress("deprecation")
object Utils {
    /**
     * Two ratios closer than this count as the same aspect ratio.
     */
    private const val ASPECT_TOLERANCE = 0.05

    fun getLargestPictureSize(parameters: Camera.Parameters): Camera.Size {
        // A null list and an empty list both end in CameraParametersException.
        return parameters.supportedPictureSizes?.maxByOrNull { it.width * it.height }
            ?: throw CameraParametersException("Could not get a list of camera picture sizes. Camera parameters are invalid.")
    }

    /**
     * The largest size whose width over height is within ASPECT_TOLERANCE of the ratio; the
     * largest size at all when none matches.
     */
    fun getLargestSizeWithAspectRatioMatch(sizes: List<Camera.Size>, aspectRatio: Double): Camera.Size {
        // Area decides only among matching sizes: for 4:3, choosing between 1920x1080 and
        // 1600x1200 gives 1600x1200 even though it is smaller. With an empty list, maxBy throws
        // NoSuchElementException.
        return sizes.filter { abs(it.width.toDouble() / it.height - aspectRatio) < ASPECT_TOLERANCE }
            .maxByOrNull { it.width * it.height }
            ?: sizes.maxBy { it.width * it.height }
    }

    fun isFlashSupported(parameters: Camera.Parameters?): Boolean {
        // Only a torch mode counts; null parameters or a null mode list give false.
        return parameters?.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
    }

    fun enableAutoFocus(parameters: Camera.Parameters) {
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }

    fun enableContinuousFocus(parameters: Camera.Parameters) {
        val modes = parameters.supportedFocusModes ?: return
        // Continuous picture is preferred over continuous video; with neither, focusMode stays as
        // it was.
        when {
            modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ->
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ->
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        }
    }
}
