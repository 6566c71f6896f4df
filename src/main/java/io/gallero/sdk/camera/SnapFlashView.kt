/*
 * Shows a white flash overlay that fades out. playSelf and cancel post their work to the view's
 * message queue, so either can be called from any thread. showFlash sets alpha to 0.9 and springs
 * it to 0, and the end listener hides the view whether the spring finishes or is cancelled.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

class SnapFlashView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        visibility = GONE
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Created lazily on first use, which happens inside a posted runnable; no-bounce damping keeps
     * alpha from overshooting below 0.
     */
    private val snapAnimator by lazy {
        SpringAnimation(this, DynamicAnimation.ALPHA, 0f).apply {
            spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            spring.stiffness = 200f

            addEndListener { animation, canceled, _, _ ->
                this@SnapFlashView.visibility = GONE
                if (!canceled) animation.cancel()
            }
        }
    }

    private fun showFlash() {
        alpha = 0.9f
        visibility = VISIBLE
        snapAnimator.animateToFinalPosition(0f)
    }

    private fun cancelAnimation() {
        snapAnimator.cancel()
    }

    fun playSelf() {
        post { showFlash() }
    }

    fun cancel() {
        post { cancelAnimation() }
    }
}
