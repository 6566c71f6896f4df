package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.graphics.Insets
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * View that adds the ability to zoom the crop area to the finder overlay view.
 */
class ZoomFinderOverlayView(context: Context, attr: AttributeSet?) :
    FinderOverlayView(context, attr) {

    /**
     * Set if the crop area may use maximum height for aspect ratio.
     */
    var zoomModeEnabled: Boolean = false

    /**
     * A set, so a delegate is never added twice. Delegates are notified in insertion order.
     */
    private val zoomDelegates: MutableSet<UiZoomDelegate> = LinkedHashSet()

    var zoomLevel: Float = 1.0f
        set(value) {
            // Clamped: 0.5 becomes 1.0, 150 becomes 100.
            field = value.coerceIn(1.0f, 100.0f)
            // Posted, so delegates see the new level only after the UI thread runs the
            // recalculation, not on return.
            post { calculateFinderViewSize() }
        }

    /**
     * Adds a camera zoom delegate to the zoom delegates set.
     */
    fun addCameraZoomDelegate(delegate: UiZoomDelegate) {
        zoomDelegates.add(delegate)
        // A new delegate receives the current level at once, without waiting for the next change.
        delegate.setUiZoomLevel(zoomLevel)
    }

    /**
     * Removes a camera zoom delegate from the zoom delegates set.
     */
    fun removeCameraZoomDelegate(delegate: UiZoomDelegate) {
        zoomDelegates.remove(delegate)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Check if any of the sibling views implements UiZoomDelegate
        val parentView: ViewGroup = parent as ViewGroup
        // Only direct siblings are scanned. The cast throws if the parent is not a ViewGroup.
        for (i in 0 until parentView.childCount) {
            val siblingView = parentView.getChildAt(i)
            if (siblingView is UiZoomDelegate) {
                addCameraZoomDelegate(siblingView)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Delegates added by hand must be added again after re-attach. Only siblings are found
        // again automatically.
        zoomDelegates.clear()
    }

    override fun calculateInsets(): Insets {
        val (originalWidth, originalHeight) = calculatePreviewFrameSize()

        val headroom = measuredHeight - originalHeight
        val sideroom = measuredWidth - originalWidth
        val verticalFinderPadding = (headroom / 2)
        val horizontalFinderPadding = (sideroom / 2)

        val totalSumFinderInsets = sumInsets.left + sumInsets.right
        val totalSumFinderInsetsVertical = sumInsets.top + sumInsets.bottom

        val availableWidth = originalWidth - totalSumFinderInsets
        val availableHeight = originalHeight - totalSumFinderInsetsVertical

        var paddingLeft = 0
        var paddingTop = 0
        var paddingRight = 0
        var paddingBottom = 0

        // Falls back to 100 when no fixed height is set, capped at the preview height. Example:
        // fixed 0 and preview 80 gives 80.
        val realFinderHeight =
            (if (fixedFinderHeightInPx > 0) fixedFinderHeightInPx else DEFAULT_HEIGHT).coerceAtMost(
                if (originalHeight > 0) originalHeight else DEFAULT_HEIGHT) // Don't go higher than the screen
        val currentAspectRatio = fixedFinderWidthInPx / realFinderHeight

        val requiredRatio: Double = requiredAspectRatiosInternal?.getOrNull(0)?.let { ratio ->
            (ratio.width / ratio.height).toDouble()
        } ?: DEFAULT_ASPECT_RATIO
        // When the ratios match, every padding stays 0. The default ratio 6.0 compares as 6.
        val ratioDiffers = currentAspectRatio != requiredRatio.toInt()
        if (ratioDiffers) {
            // Example: height 100 at zoom 2 gives 200; at ratio 6 the width is 1200.
            var zoomedHeight = (realFinderHeight * zoomLevel).toInt()
            var zoomedWidth = (zoomedHeight * requiredRatio).toInt()

            // Fit the zoomed frame into the available width
            if (availableWidth < zoomedWidth) {
                // Width is capped at availableWidth and height follows the ratio: 900 wide at
                // ratio 6 gives 150 high.
                zoomedHeight = (availableWidth / requiredRatio).roundToInt()
                zoomedWidth = availableWidth
            }

            // Centres the frame. This is negative when the zoomed frame exceeds the available
            // space, which shrinks the padding.
            val verticalGap = (availableHeight - zoomedHeight) / 2
            paddingTop = max(safeAreaInsets.top, verticalFinderPadding) + finderInsets.top + verticalGap
            paddingBottom = max(safeAreaInsets.bottom, verticalFinderPadding) + finderInsets.bottom + verticalGap

            val horizontalGap = (availableWidth - zoomedWidth) / 2
            paddingLeft = max(safeAreaInsets.left, horizontalFinderPadding) + finderInsets.left + horizontalGap
            paddingRight = max(safeAreaInsets.right, horizontalFinderPadding) + finderInsets.right + horizontalGap
        }

        return Insets.of(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    override fun calculateFinderViewSize() {
        val contentInsets = calculateInsets()

        overlayTopPadding = contentInsets.top
        overlayBottomPadding = contentInsets.bottom

        overlayLeftPadding = contentInsets.left
        overlayRightPadding = contentInsets.right

        // Runs on every recalculation, even when the zoom level is unchanged.
        notifyZoomDelegates(zoomLevel)
        resizeContentViews()

        // Apply new finder view size to a content view if it was set

        // Update borders size / shape and calculate new finderPath
        initPaintAndRect()

        invalidate() // Redraw the new size to view
    }

    private fun notifyZoomDelegates(newZoomLevel: Float) {
        for (delegate in zoomDelegates) {
            delegate.setUiZoomLevel(newZoomLevel)
        }
    }

    companion object {

        @Deprecated("This value is used when we don't have aspect ratio number defined")
        const val DEFAULT_HEIGHT: Int = 100

        @Deprecated("This value is used when Guide Frame is not set")
        const val DEFAULT_ASPECT_RATIO: Double = 6.0
    }
}
