/*
 * Sizes the preview buffer against the camera view and maps display rotations to degrees. The fit
 * and fill functions differ only in whether shownOverView takes the smaller or the larger of the
 * two axis scales. Both need the view to be measured first.
 */
package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.Pair
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.View
import kotlin.math.max
import kotlin.math.min

object ScaleTypeTransform {

    /**
     * Whether the device is taller than wide when its display is not rotated.
     */
    fun isNaturalPortrait(context: Context, rotation: Int): Boolean {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val size = Point()
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size)
        // At 90 or 270 the real size reports the sides swapped. A 1080x2400 phone turned sideways
        // reports 2400x1080, so x > y means portrait when upright. A square display gives false.
        val rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        return if (rotated) size.x > size.y else size.x < size.y
    }

    /**
     * The preview buffer scaled to fit inside the view, as its shown size over the view size.
     * Example: a 1080x1920 view and a 1080x1440 buffer give (1.0, 0.75).
     */
    fun getFitScaleWithBufferAspectRatio(view: View, bufferSize: Size): Pair<Float, Float> =
        shownOverView(view, bufferSize, ::min)

    /**
     * The preview buffer scaled to cover the view, as its shown size over the view size.
     * Example: a 1080x1920 view and a 1080x1440 buffer give (1.333, 1.0).
     */
    fun getFillScaleWithBufferAspectRatio(view: View, bufferSize: Size): Pair<Float, Float> =
        shownOverView(view, bufferSize, ::max)

    /**
     * Any other value, ROTATION_0 included, gives 0.
     */
    fun rotationDegreesFromSurfaceRotation(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    private fun shownOverView(view: View, bufferSize: Size, pick: (Float, Float) -> Float): Pair<Float, Float> {
        val viewWidth = view.measuredWidth.toFloat()
        val viewHeight = view.measuredHeight.toFloat()
        // Before measure, or with an empty buffer size, both ratios are 1, as if the buffer filled
        // the view exactly.
        if (viewWidth <= 0f || viewHeight <= 0f || bufferSize.width <= 0 || bufferSize.height <= 0) {
            return Pair(1f, 1f)
        }
        val scale = pick(viewWidth / bufferSize.width, viewHeight / bufferSize.height)
        return Pair(bufferSize.width * scale / viewWidth, bufferSize.height * scale / viewHeight)
    }
}
