/*
 * Drives the finder overlay under Robolectric. It checks how XML attributes and setter calls
 * become paints, insets and the finder rectangle, how placeholder views are sized around the
 * finder, and how the auto-snap progress animation starts and clears. Each layout test attaches
 * the view to a fresh FrameLayout set as the activity's content. It then calls idle() so the
 * pending layout runs before the overlay paddings are read. The paddings are pixel gaps from each
 * view edge to the finder, so most expectations are computed from the measured width and height.
 */
package io.gallero.sdk.ui.camera

import android.view.View
import android.widget.FrameLayout
import androidx.core.app.ComponentActivity
import androidx.core.graphics.Insets
import io.gallero.sdk.AspectRatio
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.idle
import io.gallero.sdk.seenWhileRunning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinderOverlayViewTest {
    private lateinit var activity: ComponentActivity
    private lateinit var finder: FinderOverlayView
    /**
     * Minimum padding in px used when no min_padding attribute is given; the plain view in the
     * first test asserts it on all four sides.
     */
    private val padding = 16

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /**
     * Lays the view out full-size inside a new content root; the overlay paddings stay unset until
     * idle() lets that layout run.
     */
    private fun show(view: FinderOverlayView): FinderOverlayView {
        val root = FrameLayout(activity)
        root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.setContentView(root)
        idle()
        return view
    }

    /**
     * Order matches Insets and the expectation lists below: left, top, right, bottom.
     */
    private fun paddings(view: FinderOverlayView) =
        listOf(view.overlayLeftPadding, view.overlayTopPadding, view.overlayRightPadding, view.overlayBottomPadding)

    @Test
    fun `XML attributes set colours, stroke, padding, fixed and max size`() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.overlay_color, "#ff112233")
            .addAttribute(R.attr.overlay_stroke_color, "#ff445566")
            .addAttribute(R.attr.stroke_width, "6px")
            .addAttribute(R.attr.sbsdk_corner_radius, "4px")
            .addAttribute(R.attr.min_padding, "20px")
            .addAttribute(R.attr.fixed_width, "200px")
            .addAttribute(R.attr.fixed_height, "100px")
            .addAttribute(R.attr.max_size, "150px")
            .build()
        finder = FinderOverlayView(activity, attrs)
        // Paints and finder insets are read from the attributes here, so the assertions below need
        // this call first.
        finder.initPaintAndRect()
        assertEquals(0xff112233.toInt(), finder.fillPaint.color)
        assertEquals(0xff445566.toInt(), finder.strokePaint.color)
        assertEquals(6f, finder.strokeWidth)
        // A single min_padding value fills all four insets, so 20px gives Insets.of(20, 20, 20,
        // 20).
        assertEquals(Insets.of(20, 20, 20, 20), finder.finderInsets)
        assertEquals(200, finder.fixedFinderWidthInPx)
        assertEquals(100, finder.fixedFinderHeightInPx)
        assertEquals(150, finder.finderMaxSize)

        // Without attributes the fill colour comes from the default resource and the insets fall
        // back to the 16 px minimum.
        val plain = FinderOverlayView(activity, null).apply { initPaintAndRect() }
        assertEquals(activity.getColor(R.color.default_finder_overlay_color), plain.fillPaint.color)
        assertEquals(Insets.of(padding, padding, padding, padding), plain.finderInsets)
    }

    @Test
    fun `the finder rect follows aspect ratio, safe area, preview mode, fixed and max size`() {
        finder = show(FinderOverlayView(activity, null))
        val width = finder.width
        val height = finder.height
        // The expectations below assume a portrait view, so a square finder is limited by width
        // and centred vertically.
        assertTrue(height > width)

        finder.setRequiredAspectRatios(listOf(AspectRatio(1.0, 1.0)))
        idle()
        // The square's side is the width less both paddings, and the spare height splits evenly
        // above and below; at 320x480 the side is 288 and the top gap is 16 + (448 - 288) / 2 =
        // 96.
        val side = width - 2 * padding
        val top = padding + (height - 2 * padding - side) / 2
        assertEquals(listOf(padding, top, padding, top), paddings(finder))
        val rect = finder.finderRect!!
        assertEquals(rect.width(), rect.height(), 0.5f)

        // A 50 px top inset moves the area the finder is centred in down by 50; at 320x480 the top
        // gap becomes 16 + 50 + (480 - 50 - 32 - 288) / 2 = 121.
        finder.setSafeAreaInset(top = 50)
        idle()
        assertEquals(padding + 50 + (height - 50 - 2 * padding - side) / 2, finder.overlayTopPadding)
        // Reset so the later expectations start from an unshifted top.
        finder.setSafeAreaInset(top = 0)

        // FIT_IN letterboxes a 2:1 preview: the finder fills it inside the minimum padding.
        finder.setRequiredAspectRatios(emptyList())
        finder.setCameraParameters(width, width / 2, CameraPreviewMode.FIT_IN)
        idle()
        // A preview of width x width/2 fitted into a taller view leaves equal bars; at 320x480 the
        // preview is 160 high, each bar is 160 and the top gap is 176.
        val letterbox = (height - width / 2) / 2
        assertEquals(listOf(padding, letterbox + padding, padding, letterbox + padding), paddings(finder))

        finder.setCameraParameters(width, height, CameraPreviewMode.FILL_IN)
        // With FILL_IN and no ratio, the fixed 100x60 finder centres in the padded area: at
        // 320x480 left is 16 + (288 - 100) / 2 = 110 and top is 16 + (448 - 60) / 2 = 210.
        finder.setFixedFinderWidth(100)
        finder.setFixedFinderHeight(60)
        idle()
        assertEquals(listOf(padding + (width - 2 * padding - 100) / 2, padding + (height - 2 * padding - 60) / 2), listOf(finder.overlayLeftPadding, finder.overlayTopPadding))

        // A 2:1 ratio capped at 100 px gives a 100x50 finder, so the expected top uses 50 rather
        // than the fixed height of 60.
        finder.setRequiredAspectRatios(listOf(AspectRatio(2.0, 1.0)))
        finder.finderMaxSize = 100
        idle()
        assertEquals(listOf(padding + (width - 2 * padding - 100) / 2, padding + (height - 2 * padding - 50) / 2), listOf(finder.overlayLeftPadding, finder.overlayTopPadding))
    }

    @Test
    fun `placeholders from XML ids or code are sized around the finder`() {
        val view = FinderOverlayView(activity, null)
        // The id lets the overlay pick this child up as its top placeholder without a setter call.
        val top = View(activity).apply { id = R.id.finder_top_placeholder }
        view.addView(top)
        finder = show(view)
        val bottom = View(activity)
        val centre = View(activity)
        finder.setBottomPlaceholder(bottom)
        finder.setFinderPlaceholder(centre)
        finder.setSafeAreaInset(top = 30)
        idle()
        idle()

        // The top placeholder sits below the 30 px safe-area inset: its height leaves that inset
        // out, and its top margin is the inset itself.
        assertEquals(finder.overlayTopPadding - 30, top.layoutParams.height)
        assertEquals(30, (top.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(finder.overlayBottomPadding, bottom.layoutParams.height)
        val centreParams = centre.layoutParams as FrameLayout.LayoutParams
        // The centre placeholder is inset by half the stroke width beyond the paddings, for
        // example 3 px for a 6 px stroke.
        val halfStroke = (finder.strokeWidth / 2).toInt()
        assertEquals(finder.overlayTopPadding + halfStroke, centreParams.topMargin)
        assertEquals(finder.overlayLeftPadding + halfStroke, centreParams.marginStart)
    }

    @Test
    fun `auto-snapping progress runs along the finder and resets`() {
        finder = show(FinderOverlayView(activity, null))
        finder.onAutoSnappingIn(1000)
        idle()
        // Progress is off by default, so this call leaves it at zero.
        assertEquals(0, finder.autoSnapProgress)

        finder.autoSnapProgressEnabled = true
        finder.onAutoSnappingIn(1000)
        // Progress must be seen reaching HOLD_PROGRESS while the animation still runs, since after
        // idle() it is already reset.
        assertTrue(seenWhileRunning { finder.autoSnapProgress >= FinderOverlayView.HOLD_PROGRESS })
        assertNotNull(finder.autoSnappingProgressPaint.pathEffect)
        // Once the sweep is done the progress clears itself.
        idle()
        assertEquals(0, finder.autoSnapProgress)

        finder.onAutoSnappingIn(1000)
        assertTrue(seenWhileRunning { finder.autoSnapProgress > 0 })
        // Cancelling mid-sweep must zero the progress and stop both holdAnimator and
        // sweepAnimator, as checked below.
        finder.onAutoSnappingCanceled()
        idle()
        assertEquals(0, finder.autoSnapProgress)
        assertTrue(!finder.holdAnimator.isRunning && !finder.sweepAnimator.isRunning)

        finder.onAutoSnappingIn(1000)
        assertTrue(seenWhileRunning { finder.autoSnapProgress > 0 })
        // Finishing the snap clears the progress the same way cancelling does.
        finder.onAutoSnappingFinished()
        idle()
        assertEquals(0, finder.autoSnapProgress)
    }
}
