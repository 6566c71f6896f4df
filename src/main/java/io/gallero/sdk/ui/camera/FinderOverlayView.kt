/*
 * Draws a dimmed overlay over the camera preview, with a transparent rounded-rectangle cut-out
 * (the finder), its outline and an animated progress outline for auto-snapping, and sizes three
 * placeholder child views to fill the areas above, below and inside the finder. Any change to
 * insets, sizes, ratios or preview parameters posts recalculate(), which runs calculateInsets()
 * (preview frame size, then total paddings, then target size), stores the four overlay paddings,
 * resizes the placeholders and rebuilds the paints and rectangles before redrawing. onLayout drops
 * the cached rectangles so that dispatchDraw rebuilds them for the new size. Auto-snap progress
 * runs in two stages: holdAnimator climbs to HOLD_PROGRESS over the time reported to
 * onAutoSnappingIn, its end starts sweepAnimator up to FULL_PROGRESS, and that end posts a
 * ProgressResetRunnable; cancel and finish callbacks stop both animators and zero the progress.
 */
package io.gallero.sdk.ui.camera

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets

import io.gallero.sdk.AspectRatio
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.IFinderView
import io.gallero.sdk.camera.autosnapping.IAutoSnappingController

import kotlin.math.roundToInt

/**
 * View that shows finder UI elements above the camera preview, such as the inactive overlay area,
 * the finder rectangle and the top, bottom and finder placeholder views.
 */
open class FinderOverlayView : FrameLayout, IFinderView, IAutoSnappingController.AutoSnappingStateListener {

    /**
     * Progress is an integer on a 0..PROGRESS_SCALE scale, so HOLD_PROGRESS 900 draws 90% of the
     * outline and FULL_PROGRESS draws all of it.
     */
    companion object {
        const val PROGRESS_SCALE = 1000f
        const val HOLD_PROGRESS = 900
        const val FULL_PROGRESS = 1000
        const val SWEEP_DURATION_MS = 3000L
    }

    /**
     * -1 marks "not set yet"; the constructor replaces it with the styled attribute or the default
     * color resource.
     */
    @ColorInt
    private var overlayColor = -1
    @ColorInt
    private var strokeColor = -1
    /**
     * Stroke width in pixels on screen; initPaintAndRect divides it by scaleX for the paint and
     * uses half of it to inset finderRect.
     */
    var strokeWidth = -1f
    var fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var strokePaint = Paint()
    /**
     * Cached geometry; null means it must be rebuilt, which dispatchDraw does lazily after
     * onLayout clears it.
     */
    var finderRect: RectF? = null
    var finderPath: Path? = null
    var previewRect: RectF? = null
    /**
     * Both values must be above zero, and no required aspect ratio may be set, for the fixed-size
     * branch of calculateInsets to be taken.
     */
    var fixedFinderWidthInPx = -1
    var fixedFinderHeightInPx = -1
    /**
     * Paint for the auto-snap outline; applyDash swaps its path effect so that only part of the
     * finder outline is stroked.
     */
    val autoSnappingProgressPaint: Paint
    /**
     * Composed as the inner effect under the dash in applyDash, so any corner rounding set here is
     * applied before the dash.
     */
    var cornerPathEffect: CornerPathEffect = CornerPathEffect(0f)

    /**
     * Current auto-snap progress in 0..FULL_PROGRESS; dispatchDraw draws the progress outline only
     * while it is above zero.
     */
    var autoSnapProgress = 0
    var autoSnapProgressEnabled = false
        set(value) {
            // Cancelling an animator also fires its end callback, and the field is still true at
            // this point, so the hold animator's end can start the sweep; cancelling the sweep
            // second stops that one as well.
            if (!value) {
                holdAnimator.cancel()
                sweepAnimator.cancel()
            }

            field = value
        }

    /**
     * Created in the constructor and reused for every auto-snap cycle, so their durations and
     * listeners carry over between runs.
     */
    lateinit var holdAnimator: ValueAnimator
    lateinit var sweepAnimator: ValueAnimator

    /**
     * allows app developer to set the maximum dynamical size of the finder view (width or height, depending on the provided ratio)
     */
    open var finderMaxSize = -1
        set(value) {
            // Values of zero or below leave the finder uncapped, because calculateTargetSize only
            // applies a positive cap.
            field = value
            post { recalculate() }
        }
    private var cornerRadius = 0f

    /**
     * Finder view paddings from the sides.
     */
    var finderInsets: Insets = Insets.of(0, 0, 0, 0)
        set(value) {
            field = value
            post { recalculate() }
        }

    /**
     * Safe area of the camera view (e.g. for the status bar), added to the finder insets.
     */
    var safeAreaInsets: Insets = Insets.of(0, 0, 0, 0)
        set(value) {
            // Skipping equal values avoids posting a recalculation when the caller repeats the
            // same safe area.
            if (field == value) return
            field = value
            post { recalculate() }
        }

    /**
     * Stored by setCameraParameters; calculatePreviewFrameSize uses them only in FIT_IN mode, and
     * zero width or height falls back to the view's own ratio.
     */
    var initialPreviewWidth = 0
    var initialPreviewHeight = 0
    var initialPreviewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    /**
     * Only the first entry is read by calculateInsets; a non-empty list also disables the
     * fixed-size branch.
     */
    var requiredAspectRatiosInternal: List<AspectRatio>? = null

    //root view for finder view can be in three positions: top, finder, bottom
    var topPlaceholderView: View? = null
    var bottomPlaceholderView: View? = null
    var finderPlaceholderView: View? = null

    // internal finder frame in px (assigned dynamically)
    var overlayLeftPadding = 0
    var overlayTopPadding = 0
    var overlayRightPadding = 0
    var overlayBottomPadding = 0

    /**
     * Reads the styled attributes, using -1 as the "attribute missing" marker and falling back to
     * dimension and color resources; setting finderInsets and finderMaxSize here already posts a
     * first recalculation.
     */
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {

        autoSnappingProgressPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.polygon_autosnap_stroke_width)
            isAntiAlias = true
            strokeCap = Paint.Cap.SQUARE
        }

        // Stage one of the progress outline: it animates up to HOLD_PROGRESS and gets its duration
        // from onAutoSnappingIn.
        holdAnimator = ObjectAnimator.ofInt(HOLD_PROGRESS).apply {
            interpolator = AccelerateDecelerateInterpolator()

            addUpdateListener {
                // Updates are dropped while the view is hidden or progress is disabled, so the
                // stored progress and dash stay as they were.
                if (visibility != View.VISIBLE || !autoSnapProgressEnabled) {
                    return@addUpdateListener
                }

                autoSnapProgress = it.animatedValue as Int
                finderPath?.let { path ->
                    applyDash(path, autoSnapProgress)
                    invalidate()
                }
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                    // no op
                }

                // Chains into the sweep stage; the enabled check keeps a disabled view from
                // starting it, and the running check avoids restarting a sweep in progress.
                override fun onAnimationEnd(animator: Animator) {
                    if (!sweepAnimator.isRunning && autoSnapProgressEnabled) {
                        sweepAnimator.start()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                    // no op
                }

                override fun onAnimationStart(animator: Animator) {
                    // no op
                }
            })
        }

        // Stage two: moves from 90% to the full outline over SWEEP_DURATION_MS, slowing towards
        // the end.
        sweepAnimator = ObjectAnimator.ofInt(HOLD_PROGRESS, FULL_PROGRESS).apply {
            interpolator = DecelerateInterpolator()
            duration = SWEEP_DURATION_MS
            addUpdateListener {
                if (visibility != View.VISIBLE || !autoSnapProgressEnabled) {
                    return@addUpdateListener
                }

                autoSnapProgress = it.animatedValue as Int
                finderPath?.let { path ->
                    applyDash(path, autoSnapProgress)
                    invalidate()
                }
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                    // no op
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Posted rather than run inline, so the full outline stays drawn for one more
                    // frame before the reset runs.
                    post(ProgressResetRunnable(this@FinderOverlayView))
                }

                override fun onAnimationCancel(animator: Animator) {
                    // no op
                }

                override fun onAnimationStart(animator: Animator) {
                    // no op
                }
            })
        }

        foregroundGravity = Gravity.CENTER_VERTICAL

        val ta = context.theme.obtainStyledAttributes(attr, R.styleable.FinderOverlayView, 0, 0)
        try {
            // With -1 as the default, a missing attribute leads to the default color resource.
            overlayColor = ta.getColor(R.styleable.FinderOverlayView_overlay_color, -1)
            if (overlayColor == -1) {
                overlayColor = ContextCompat.getColor(context, R.color.default_finder_overlay_color)
            }
            strokeColor = ta.getColor(R.styleable.FinderOverlayView_overlay_stroke_color, -1)
            if (strokeColor == -1) {
                strokeColor = ContextCompat.getColor(context, R.color.default_finder_overlay_stroke_color)
            }

            val strokeWidthSize = ta.getDimensionPixelSize(R.styleable.FinderOverlayView_stroke_width, -1)
            strokeWidth = when {
                strokeWidthSize != -1 -> strokeWidthSize.toFloat()
                else -> resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat()
            }
            val cornerRadiusSize = ta.getDimensionPixelSize(R.styleable.FinderOverlayView_sbsdk_corner_radius, -1)
            cornerRadius = when {
                cornerRadiusSize != -1 -> cornerRadiusSize.toFloat()
                else -> resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat()
            }
            var minFinderPadding = ta.getDimensionPixelSize(R.styleable.FinderOverlayView_min_padding, -1)
            minFinderPadding =
                if (minFinderPadding != -1) minFinderPadding else resources.getDimensionPixelSize(R.dimen.default_min_finder_padding)
            // Assigning through the setter posts a recalculation, which runs once the view is in
            // the message loop.
            finderInsets = Insets.of(minFinderPadding, minFinderPadding, minFinderPadding, minFinderPadding)
            ta.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_width, -1).takeIf { it != -1 }?.also {
                fixedFinderWidthInPx = it
            }
            ta.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_height, -1).takeIf { it != -1 }?.also {
                fixedFinderHeightInPx = it
            }
            // A missing attribute keeps the current value of -1, which means no cap.
            finderMaxSize = ta.getDimensionPixelSize(R.styleable.FinderOverlayView_max_size, -1).takeIf { it != -1 }
                ?: finderMaxSize
        } finally {
            ta.recycle()
        }

        clearPaint.color = Color.TRANSPARENT
        // With a transparent source and SRC_OUT the result alpha is zero wherever the shape is
        // drawn, which cuts the finder hole out of the overlay fill inside the saved layer.
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    }

    /**
     * Builds a dash pattern whose single dash covers progress/PROGRESS_SCALE of the finder path
     * length, followed by a gap of the full length, so at most one stretch of the outline is
     * visible.
     */
    fun applyDash(path: Path, progress: Int) {
        val length = PathMeasure(path, false).length

        // Example: a path 2000 px long at progress 450 gives a 900 px dash and a 2000 px gap, so
        // 45% of the outline is stroked.
        val dashLength = length * (progress / PROGRESS_SCALE)
        val gapLength = length
        // At zero progress the previous effect is kept; dispatchDraw skips the progress outline in
        // that case anyway.
        if (progress > 0) {
            autoSnappingProgressPaint.pathEffect =
                ComposePathEffect(DashPathEffect(floatArrayOf(dashLength, gapLength), 0f), cornerPathEffect)
        }
    }


    /**
     * the method initializes finder view's top, bottom and inner finder placeholders. The parameters can be null if no customization should be done.
     */
    fun initContainersViews(
        topPlaceholderView: View? = null,
        bottomPlaceholderView: View? = null,
        finderPlaceholderView: View? = null
    ) {

        // Top and bottom containers are centred horizontally and pinned to their edges; the finder
        // container gets no gravity and is placed by the margins set in resizeContentViews.
        val gravity = Gravity.CENTER_HORIZONTAL
        attachContainerView(topPlaceholderView, gravity or Gravity.TOP)
        attachContainerView(bottomPlaceholderView, gravity or Gravity.BOTTOM)
        attachContainerView(finderPlaceholderView, Gravity.NO_GRAVITY)

        //post is necessary to wait finderView has been added before placing the individual set of views
        //otherwise padding size info is not there yet
        post { recalculate() }
    }

    /**
     * Makes the given view a direct child with FrameLayout params and zero height;
     * resizeContentViews later supplies the real height and margins, and a null container is
     * ignored.
     */
    fun attachContainerView(container: View?, gravity: Int) {
        container?.let {

            // Removing first lets a view that is already a child be re-added without a duplicate;
            // a view still held by a different parent would make addView throw.
            removeView(it)

            // Disables add and remove animations, so the re-added view does not animate while it
            // is being repositioned.
            layoutTransition = null

            it.isClickable = false

            addView(it)

            // Height 0 keeps the container collapsed until the posted recalculation sizes it.
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                0
            )
            params.gravity = gravity
            it.layoutParams = params
            it.requestLayout()
        }
    }

    /**
     * Posted so that the animators are cancelled on the UI thread, after any pending frame work.
     */
    fun resetAutoSnapProgress() {
        post { stopAutoSnapAnimations() }
    }

    fun setStrokeWidth(strokeWidth: Int) {
        this.strokeWidth = strokeWidth.toFloat()
        // Rebuilds the paint and the rectangle, because the stroke width also sets the half-stroke
        // inset of finderRect.
        initPaintAndRect()
        invalidate()
    }

    /**
     * A null argument keeps that side's current inset; for example, setFinderInset(top = 20)
     * changes only the top.
     */
    fun setFinderInset(left: Int? = null, top: Int?  = null, right: Int?  = null, bottom: Int?  = null) {
        val current = finderInsets
        finderInsets = Insets.of(left ?: current.left, top ?: current.top, right ?: current.right, bottom ?: current.bottom)
    }

    fun setSafeAreaInset(left: Int? = null, top: Int?  = null, right: Int? = null, bottom: Int? = null) {
        val current = safeAreaInsets
        safeAreaInsets = Insets.of(left ?: current.left, top ?: current.top, right ?: current.right, bottom ?: current.bottom)
    }

    /**
     * Element-wise sum of the finder insets and the safe area, e.g. a top of 40 + 100 gives 140.
     */
    val sumInsets: Insets get() {
        return Insets.of(finderInsets.left + safeAreaInsets.left, finderInsets.top + safeAreaInsets.top, finderInsets.right + safeAreaInsets.right, finderInsets.bottom + safeAreaInsets.bottom)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Views set from code before attachment are kept; otherwise children with the placeholder
        // ids are looked up, and any that are missing stay null and are skipped.
        topPlaceholderView = topPlaceholderView ?: findViewById(R.id.finder_top_placeholder)
        bottomPlaceholderView = bottomPlaceholderView ?: findViewById(R.id.finder_bottom_placeholder)
        finderPlaceholderView = finderPlaceholderView ?: findViewById(R.id.finder_center_placeholder)

        initContainersViews(topPlaceholderView, bottomPlaceholderView, finderPlaceholderView)
    }

    fun setTopPlaceholder(view: View) {
        topPlaceholderView?.let {
            // The old view is removed first so that it does not stay in the hierarchy next to the
            // new one.
            removeView(topPlaceholderView)
        }
        topPlaceholderView = view


        // Only the top container is passed, so the other placeholders are not re-attached, but a
        // recalculation is still posted.
        initContainersViews(topPlaceholderView)
    }

    fun setBottomPlaceholder(view: View) {
        bottomPlaceholderView?.let {
            removeView(bottomPlaceholderView)
        }
        bottomPlaceholderView = view
        initContainersViews(bottomPlaceholderView = bottomPlaceholderView)
    }

    fun setFinderPlaceholder(view: View) {
        finderPlaceholderView?.let {
            removeView(finderPlaceholderView)
        }

        finderPlaceholderView = view
        initContainersViews(finderPlaceholderView = finderPlaceholderView)
    }

    /**
     * Rebuilds paints and geometry from the current colors, stroke width, overlay paddings and
     * view size; callers invalidate afterwards.
     */
    fun initPaintAndRect() {
        strokePaint.color = strokeColor
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
        // Dividing by scaleX keeps the on-screen width constant when the view is scaled, e.g.
        // width 4 at scaleX 2 gives a paint width of 2, which renders as 4 px.
        strokePaint.strokeWidth = strokeWidth / this.scaleX
        fillPaint.color = overlayColor
        // Insetting by half the stroke keeps the outline inside the padding boundary, e.g. stroke
        // 4 and left padding 40 give left 42, so the stroke spans 40 to 44.
        finderRect = RectF(
            strokeWidth / 2 + overlayLeftPadding,
            strokeWidth / 2 + overlayTopPadding,
            width.toFloat() - (strokeWidth / 2 + overlayRightPadding),
            height.toFloat() - (strokeWidth / 2 + overlayBottomPadding)
        )
        // A clockwise rectangle starting at the top-left; applyDash measures its length to size
        // the progress dash.
        finderPath = Path().apply {
            finderRect?.let {
                moveTo(it.left, it.top)
                lineTo(it.right, it.top)
                lineTo(it.right, it.bottom)
                lineTo(it.left, it.bottom)
                lineTo(it.left, it.top)
                close()
            }
        }
        // Covers the whole view and bounds both the saved layer and the overlay fill.
        previewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Rebuilds the geometry after onLayout has cleared it, so the first draw after a resize
        // uses the new width and height.
        if (previewRect == null || finderRect == null) {
            initPaintAndRect()
        }
        previewRect?.let { r ->
            finderRect?.let { finderRect ->
                canvas.saveLayer(r, null)
                canvas.drawRect(r, fillPaint)
                // Order matters: fill first, then clear the finder hole, then stroke the outline,
                // so the outline is not erased.
                canvas.drawRoundRect(finderRect, cornerRadius / this.scaleX, cornerRadius / this.scaleX, clearPaint)
                canvas.drawRoundRect(finderRect, cornerRadius / this.scaleX, cornerRadius / this.scaleX, strokePaint)

                // Drawn over the same rounded rectangle with the dashed progress paint, only while
                // progress is enabled and above zero.
                if (autoSnapProgressEnabled && autoSnapProgress > 0) {
                    canvas.drawRoundRect(
                        finderRect,
                        cornerRadius / this.scaleX,
                        cornerRadius / this.scaleX,
                        autoSnappingProgressPaint
                    )
                }
                canvas.restore()
            }
        }
        // Children draw after the overlay, so the placeholder views appear on top of the dimmed
        // area.
        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Clearing the cache makes the next dispatchDraw rebuild the geometry for the new bounds.
        previewRect = null
        finderRect = null
    }

    override fun setCameraParameters(
        previewWidth: Int, previewHeight: Int,
        cameraPreviewMode: CameraPreviewMode
    ) {
        // Stored for calculatePreviewFrameSize; the recalculation is posted so that it runs with
        // measured sizes.
        initialPreviewWidth = previewWidth
        initialPreviewHeight = previewHeight
        initialPreviewMode = cameraPreviewMode
        post { recalculate() }
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        initPaintAndRect()
        invalidate()
    }

    fun setFinderMinPadding(padding: Int) {
        finderInsets = Insets.of(padding, padding, padding, padding)
        post { recalculate() }
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        initPaintAndRect()
        invalidate()
    }

    fun setCornerRadius(radius: Int) {
        this.cornerRadius = radius.toFloat()
        initPaintAndRect()
        invalidate()
    }

    fun setFixedFinderWidth(fixedFinderWidth: Int) {
        this.fixedFinderWidthInPx = fixedFinderWidth
        post { recalculate() }
    }

    fun setFixedFinderHeight(fixedFinderHeight: Int) {
        this.fixedFinderHeightInPx = fixedFinderHeight
        post { recalculate() }
    }

    fun setAutoSnappingProgressStrokeColor(@ColorInt strokeColor: Int) {
        autoSnappingProgressPaint.color = strokeColor

        postInvalidate()
    }

    fun setAutoSnappingProgressStrokeWidth(@Px strokeWidth: Int) {
        autoSnappingProgressPaint.strokeWidth = strokeWidth.toFloat()

        postInvalidate()
    }


    fun setRequiredAspectRatios(requiredAspectRatios: List<AspectRatio>) {
        this.requiredAspectRatiosInternal = requiredAspectRatios
        post { recalculate() }
    }

    fun getRequiredAspectRatios(): List<AspectRatio>? {
        return requiredAspectRatiosInternal
    }

    /**
     * Single entry point for all posted recalculations.
     */
    fun recalculate() {
        calculateFinderViewSize()
    }

    /**
     * Overridable step that turns the computed insets into the overlay paddings and then applies
     * them.
     */
    open fun calculateFinderViewSize() {
        val calculated = calculateInsets()

        overlayTopPadding = calculated.top
        overlayBottomPadding = calculated.bottom
        overlayLeftPadding = calculated.left
        overlayRightPadding = calculated.right

        // The paddings must be stored before these calls: resizeContentViews and initPaintAndRect
        // both read them.
        resizeContentViews()
        initPaintAndRect()
        invalidate()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        super.onSizeChanged(w, h, oldw, oldh)

        // A first size (old width or height of zero) is treated as the preview size in FILL_IN
        // mode, which also posts a recalculation; later size changes recalculate at once.
        if (oldh != 0 && oldw != 0) {
            recalculate()
        } else {
            // initial size: update preview metrics
            if (!isInEditMode) {
                setCameraParameters(w, h, CameraPreviewMode.FILL_IN)
            }
        }
    }

    /**
     * Calculates finder view insets depending on configured paddings and camera view frame parameters
     */
    open fun calculateInsets(): Insets {
        // Example in FILL_IN: a 1080x1920 view, finder insets of 40 and a safe top of 100 give a
        // 1000x1740 finder area; with a 1:1 ratio the finder is 1000x1000, so the top padding is
        // 40 + 370 + 100 = 510 and the bottom is 40 + 370 = 410.
        val previewSize = calculatePreviewFrameSize()

        val previewFrameWidth = previewSize.first
        val previewFrameHeight = previewSize.second

        // Offsets are the letterbox bars on each side when the preview frame is smaller than the
        // view, e.g. a 1440-high frame in a 1920-high view gives 240.
        val offsetTop = (this.measuredHeight - previewFrameHeight) / 2
        val offsetLeft = (this.measuredWidth - previewFrameWidth) / 2

        val totalPaddings = calculateTotalPaddings(offsetLeft, offsetTop)
        val totalHorizontalPadding = totalPaddings.first
        val totalVerticalPadding = totalPaddings.second

        val finderWidth = previewFrameWidth - totalHorizontalPadding
        val finderHeight = previewFrameHeight - totalVerticalPadding

        // Fixed-size branch: centres the fixed finder in the available area, e.g. a height of 400
        // in 1740 adds (1740 - 400) / 2 = 670 above and below.
        if (this.fixedFinderWidthInPx > 0 && fixedFinderHeightInPx > 0 && requiredAspectRatiosInternal.isNullOrEmpty()) {
            val fixedTopPadding =
                ((finderHeight - fixedFinderHeightInPx) / 2) + this.finderInsets.top + maxOf(
                    this.safeAreaInsets.top,
                    offsetTop
                )
            val fixedBottomPadding =
                ((finderHeight - fixedFinderHeightInPx) / 2) + this.finderInsets.bottom + maxOf(
                    this.safeAreaInsets.bottom,
                    offsetTop
                )
            val fixedLeftPadding =
                ((finderWidth - this.fixedFinderWidthInPx) / 2) + this.finderInsets.left + maxOf(
                    this.safeAreaInsets.left,
                    offsetLeft
                )
            val fixedRightPadding =
                ((finderWidth - this.fixedFinderWidthInPx) / 2) + this.finderInsets.right + maxOf(
                    this.safeAreaInsets.right,
                    offsetLeft
                )

            return Insets.of(fixedLeftPadding, fixedTopPadding, fixedRightPadding, fixedBottomPadding)
        } else {
            // Without a required ratio, the ratio of the available area is used, so the finder
            // fills it up to finderMaxSize.
            var ratio = finderWidth.toDouble() / finderHeight

            // Only the first required ratio is applied.
            requiredAspectRatiosInternal?.takeIf { it.isNotEmpty() }?.let {
                ratio = it[0].width.toDouble() / it[0].height
            }

            val calculatedWidthHeightPair = calculateTargetSize(ratio, finderHeight, finderWidth)

            val calculatedFinderWidth = calculatedWidthHeightPair.first
            val calculatedFinderHeight = calculatedWidthHeightPair.second

            val verticalPaddingDiff = (finderHeight - calculatedFinderHeight) / 2

            // A safe area and a letterbox bar on the same side overlap, so only the larger of the
            // two is added.
            val finalTopPadding =
                (this.finderInsets.top + verticalPaddingDiff) + maxOf(this.safeAreaInsets.top, offsetTop)
            val finalBottomPadding =
                (this.finderInsets.bottom + verticalPaddingDiff) + maxOf(this.safeAreaInsets.bottom, offsetTop)

            val horizontalPaddingDiff = (finderWidth - calculatedFinderWidth) / 2

            val finalLeftPadding =
                (this.finderInsets.left + horizontalPaddingDiff) + maxOf(this.safeAreaInsets.left, offsetLeft)
            val finalRightPadding =
                (this.finderInsets.right + horizontalPaddingDiff) + maxOf(this.safeAreaInsets.right, offsetLeft)

            return Insets.of(finalLeftPadding, finalTopPadding, finalRightPadding, finalBottomPadding)
        }
    }


    /**
     * Sums the finder insets and the part of each safe-area inset that sticks out beyond the
     * letterbox offset; for example, a safe top of 100 with an offset of 240 adds nothing, because
     * the bar already covers it.
     */
    fun calculateTotalPaddings(previewWidthOffset: Int, previewHeightOffset: Int): Pair<Int, Int> {

        val totalHorizontalPadding =
            (maxOf((this.safeAreaInsets.left - previewWidthOffset), 0) +
                    (maxOf((this.safeAreaInsets.right - previewWidthOffset), 0)) +
                    (this.finderInsets.left) + (this.finderInsets.right))

        val totalVerticalPadding =
            (maxOf((this.safeAreaInsets.top - previewHeightOffset), 0) +
                    (maxOf((this.safeAreaInsets.bottom - previewHeightOffset), 0)) +
                    (this.finderInsets.top) + (this.finderInsets.bottom))
        return Pair(totalHorizontalPadding, totalVerticalPadding)

    }


    /**
     * Fits the largest rectangle of the given width/height ratio into the area; a ratio below 1 is
     * driven by the height and any other by the width, and finderMaxSize caps the driving side.
     */
    fun calculateTargetSize(
        targetAspectRatio: Double,
        finderHeight: Int,
        finderWidth: Int
    ): Pair<Int, Int> {


        var calculatedFinderWidth: Int
        var calculatedFinderHeight: Int

        // Example: ratio 0.5 with height 1740 and width 600 first gives a width of 870, which
        // overflows, so the width becomes 600 and the height round(600 / 0.5) = 1200.
        if (targetAspectRatio < 1) {
            val workingFinderHeight =
                minOf(finderHeight, if (finderMaxSize > 0) finderMaxSize else finderHeight)
            calculatedFinderWidth = (workingFinderHeight * targetAspectRatio).roundToInt()
            calculatedFinderHeight = workingFinderHeight
            // If the driving side would push the other side past the available space, the other
            // side is clamped and the driving side recomputed from it.
            if (calculatedFinderWidth > finderWidth) {
                calculatedFinderHeight = (finderWidth / targetAspectRatio).roundToInt()
                calculatedFinderWidth = finderWidth
            }
        } else {
            val workingFinderWidth = minOf(finderWidth, if (finderMaxSize > 0) finderMaxSize else finderWidth)
            calculatedFinderWidth = workingFinderWidth
            calculatedFinderHeight = (workingFinderWidth / targetAspectRatio).roundToInt()
            if (calculatedFinderHeight > finderHeight) {
                calculatedFinderWidth = (finderHeight * targetAspectRatio).roundToInt()
                calculatedFinderHeight = finderHeight
            }
        }


        return Pair(calculatedFinderWidth, calculatedFinderHeight)
    }

    /**
     * FILL_IN returns the full measured view; FIT_IN returns the largest frame with the preview's
     * aspect ratio that fits inside the view.
     */
    fun calculatePreviewFrameSize(): Pair<Int, Int> {
        return if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
            val previewFrameAspectRatio: Double
            if (initialPreviewWidth != 0 && initialPreviewHeight != 0) {
                previewFrameAspectRatio = initialPreviewWidth.toDouble() / initialPreviewHeight.toDouble()
            } else {
                // Without known preview sizes the frame ratio equals the view ratio, so the result
                // is the full view.
                previewFrameAspectRatio = measuredWidth.toDouble() / measuredHeight
            }

            val previewViewAspectRatio = measuredWidth.toDouble() / measuredHeight

            val calculatedPreviewWidth: Int
            val calculatedPreviewHeight: Int
            // Example: a 1080x1920 view (0.5625) with a 0.75 preview is narrower than the frame,
            // so width 1080 and height 1080 / 0.75 = 1440.
            if (previewViewAspectRatio < previewFrameAspectRatio) {
                calculatedPreviewWidth = measuredWidth
                calculatedPreviewHeight = (calculatedPreviewWidth / previewFrameAspectRatio).toInt()
            } else {
                calculatedPreviewHeight = measuredHeight
                calculatedPreviewWidth = (calculatedPreviewHeight * previewFrameAspectRatio).toInt()
            }

            return Pair(calculatedPreviewWidth, calculatedPreviewHeight)
        } else {
            Pair(measuredWidth, measuredHeight)
        }
    }

    /**
     * Converts the overlay paddings into placeholder margins and heights; the casts assume
     * FrameLayout params, which attachContainerView sets.
     */
    open fun resizeContentViews() {
        //wait for views to be added on the main thread - especially important on the initial setup
        //otherwise those methods below will keep default values instead of any customizations (e.g. paddings)
        post {

            topPlaceholderView?.let {
                val topLayoutParams = it.layoutParams as LayoutParams
                val verticalMargin = ( this.safeAreaInsets.top)
                topLayoutParams.topMargin =  verticalMargin
                // Fills the band between the safe area and the finder's top edge, e.g. a top
                // padding of 510 and a safe top of 100 give a height of 410 at margin 100.
                topLayoutParams.height = overlayTopPadding - verticalMargin
                it.layoutParams = topLayoutParams
            }


            bottomPlaceholderView?.let {
                val bottomMargin =
                    ( this.safeAreaInsets.bottom)
                val bottomLayoutParams =
                    it.layoutParams as LayoutParams

                bottomLayoutParams.bottomMargin = bottomMargin
                bottomLayoutParams.height = overlayBottomPadding - bottomMargin
                it.layoutParams = bottomLayoutParams
            }

            finderPlaceholderView?.let {
                val centerLayoutParams =
                    it.layoutParams as LayoutParams


                // Half the stroke is added so that the inner placeholder starts inside the drawn
                // outline rather than under it.
                val finderPadding = (strokeWidth / 2).toInt()
                centerLayoutParams.topMargin = finderPadding + overlayTopPadding
                centerLayoutParams.marginStart = finderPadding + overlayLeftPadding
                centerLayoutParams.marginEnd = finderPadding + overlayRightPadding
                centerLayoutParams.bottomMargin = finderPadding + overlayBottomPadding
                // Height is the view minus both paddings and one full stroke width, matching the
                // inner area of the outline.
                centerLayoutParams.height =
                    measuredHeight - overlayBottomPadding - overlayTopPadding - strokeWidth.toInt()
                it.layoutParams = centerLayoutParams
            }
        }
    }

    /**
     * Paints depend on scaleX, so scaling rebuilds them and redraws.
     */
    override fun setScaleX(scaleX: Float) {
        super.setScaleX(scaleX)
        initPaintAndRect()
        invalidate()
    }

    override fun setScaleY(scaleY: Float) {
        super.setScaleY(scaleY)
        initPaintAndRect()
        invalidate()
    }

    override fun onAutoSnappingCanceled() {
        resetAutoSnapProgress()
    }

    /**
     * Posted to the UI thread; a cycle that is already running is left alone, so repeated calls do
     * not restart the progress.
     */
    override fun onAutoSnappingIn(ms: Long) {
        post {
            if (holdAnimator.isRunning || sweepAnimator.isRunning) {
                return@post
            }

            if (autoSnapProgressEnabled) {
                // The hold stage lasts exactly the time until the snap, reaching 90% at that
                // moment, and the sweep then covers the rest.
                holdAnimator.duration = ms
                holdAnimator.start()
            }
        }
    }

    override fun onAutoSnappingFinished() {
        resetAutoSnapProgress()
    }

    /**
     * The hold is cancelled before the sweep because ending the hold can start the sweep; the
     * sweep's end then posts a reset, which does nothing once progress is zero.
     */
    private fun stopAutoSnapAnimations() {
        holdAnimator.cancel()
        sweepAnimator.cancel()
        autoSnapProgress = 0
        invalidate()
    }
}
