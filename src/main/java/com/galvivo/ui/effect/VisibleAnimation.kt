package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View

/**
 * Fades a view between two alpha values in either direction over delayMillis; the counterpart of
 * ColorAnimation for setVisibleEffect.
 */
class VisibleAnimation(private val view: View, private val fromAlpha: Float, private val toAlpha: Float, private val delayMillis: Long)
{
    /**
     * Kept so a new fade can cancel the running one; otherwise both would write alpha.
     */
    private var animator: ValueAnimator? = null

    fun startVisibleAnimation() = animate(toAlpha)

    /**
     * Goes back to fromAlpha from wherever the alpha is now.
     */
    fun startInvisibleAnimation() = animate(fromAlpha)

    private fun animate(target: Float) {
        // Starts from the current alpha, so a release during the press fade turns back smoothly.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(view.alpha, target).apply {
            duration = delayMillis
            addUpdateListener { view.alpha = it.animatedValue as Float }
            start()
        }
    }
}
