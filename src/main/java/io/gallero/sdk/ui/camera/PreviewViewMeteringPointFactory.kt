/*
 * Maps touch coordinates on a PreviewView to camera metering points by reproducing how the preview
 * is scaled and aligned in the view. The constructor works out whether the display is currently
 * portrait, swaps the camera resolution's sides to match, and computes the scaled preview size for
 * the fill or fit scale type. It then builds a DisplayOrientedMeteringPointFactory over that
 * scaled size. convertPoint shifts a view point by the part of the scaled preview that lies
 * outside the view, as set by the START, CENTER or END alignment, and lets that factory produce
 * the point.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.PointF
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView
import io.gallero.sdk.exceptions.camera.CameraConfigurationException

@SuppressLint("RestrictedApi")
internal class PreviewViewMeteringPointFactory(
    display: Display,
    cameraInfo: CameraInfo,
    resolution: Size?,
    scaleType: PreviewView.ScaleType,
    viewWidth: Int,
    viewHeight: Int
) : MeteringPointFactory() {

    /**
     * Null exactly when valid is false.
     */
    private val meteringFactory: DisplayOrientedMeteringPointFactory?
    private val scaleType: PreviewView.ScaleType
    private val viewWidth: Float = viewWidth.toFloat()
    private val viewHeight: Float = viewHeight.toFloat()
    private val scaledWidth: Float
    private val scaledHeight: Float
    private var valid: Boolean

    init {
        this.scaleType = scaleType
        // Without a resolution or with a non-positive view size no scaling can be computed, so the
        // factory is marked invalid and convertPoint returns a fixed point.
        if (resolution == null || this.viewWidth <= 0 || this.viewHeight <= 0) {
            scaledHeight = 0f
            scaledWidth = 0f
            meteringFactory = null
            valid = false
        } else {
            valid = true
            // On a device whose natural orientation is portrait, rotations 0 and 180 are portrait;
            // on a naturally landscape device, 90 and 270 are.
            val isPortrait = if (isPortraitNaturalDisplay(display)) {
                display.rotation == Surface.ROTATION_0 || display.rotation == Surface.ROTATION_180
            } else {
                display.rotation == Surface.ROTATION_90 || display.rotation == Surface.ROTATION_270
            }

            // imageHeight is the resolution side that lines up with the view's width. For a
            // 1920x1080 resolution in portrait, imageHeight is 1080 and imageWidth is 1920.
            val imageHeight: Float = (if (isPortrait) resolution.height else resolution.width).toFloat()
            val imageWidth: Float = (if (isPortrait) resolution.width else resolution.height).toFloat()
            val scaleFactor: Float
            if (scaleType == PreviewView.ScaleType.FILL_CENTER || scaleType == PreviewView.ScaleType.FILL_START ||
                scaleType == PreviewView.ScaleType.FILL_END
            ) {
                // Fill modes take the larger ratio so the preview covers the view. Example: view
                // 1080x2160 and image 1080/1920 give max(1.0, 1.125) = 1.125, so scaledHeight is
                // 1215 and scaledWidth is 2160.
                scaleFactor = maxOf(this.viewWidth / imageHeight, this.viewHeight / imageWidth)
            } else {
                if (scaleType != PreviewView.ScaleType.FIT_START && scaleType != PreviewView.ScaleType.FIT_CENTER &&
                    scaleType != PreviewView.ScaleType.FIT_END
                ) {
                    throw CameraConfigurationException("Unknown scale type $scaleType")
                }
                // Fit modes take the smaller ratio so the whole preview fits inside the view,
                // leaving empty bands instead of cropping.
                scaleFactor = minOf(this.viewWidth / imageHeight, this.viewHeight / imageWidth)
            }
            scaledHeight = imageHeight * scaleFactor
            scaledWidth = imageWidth * scaleFactor
            // The factory's width is scaledHeight and its height is scaledWidth, matching the
            // view's x and y axes.
            meteringFactory = DisplayOrientedMeteringPointFactory(display, cameraInfo, scaledHeight, scaledWidth)
        }
    }


    override fun convertPoint(x: Float, y: Float): PointF {
        if (!valid) {
            return PointF(INVALID_POINT, INVALID_POINT)
        }
        var offsetX = 0f
        var offsetY = 0f
        when (scaleType) {

            PreviewView.ScaleType.FILL_START, PreviewView.ScaleType.FIT_START -> {
            }

            PreviewView.ScaleType.FILL_CENTER, PreviewView.ScaleType.FIT_CENTER -> {
                // Centered previews overflow equally on both sides. In the 1215x2160 example,
                // offsetX is (1215 - 1080) / 2 = 67.5 and offsetY is 0, so a tap at x = 0 maps to
                // x = 67.5 on the scaled preview.
                offsetX = (scaledHeight - viewWidth) / 2
                offsetY = (scaledWidth - viewHeight) / 2
            }

            PreviewView.ScaleType.FILL_END, PreviewView.ScaleType.FIT_END -> {
                // END alignment puts the whole overflow before the visible area. In fit modes the
                // offsets are negative because the preview is smaller than the view.
                offsetX = scaledHeight - viewWidth
                offsetY = scaledWidth - viewHeight
            }
        }
        val point = meteringFactory?.createPoint(x + offsetX, y + offsetY)
        return if (point != null) PointF(point.x, point.y) else PointF(0f, 0f)
    }

    /**
     * Returns whether the natural orientation of the display is portrait.
     */
    fun isPortraitNaturalDisplay(display: Display): Boolean {
        // Natural orientation is portrait when the device is upright at 0 or 180 with height
        // greater than width, or turned at 90 or 270 with width at least height; for example,
        // 2160x1080 at rotation 90 yields true.
        val size = Point()
        display.getRealSize(size)
        val rotation = display.rotation
        val rotatedWidth = size.x
        val rotatedHeight = size.y
        val deviceOrientationIsPortrait =
            (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && rotatedWidth < rotatedHeight
        val deviceOrientationIsLandscape =
            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && rotatedWidth >= rotatedHeight
        return deviceOrientationIsPortrait || deviceOrientationIsLandscape
    }

    companion object {
        /**
         * Both coordinates of the point returned by convertPoint while the factory is invalid.
         */
        private const val INVALID_POINT = 2f
    }
}
