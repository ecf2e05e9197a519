/*
 * Tweens a view's color between two fixed colors, with one animator for the forward direction and
 * one for the reverse. An isChanged flag makes the public start calls alternate: a forward call is
 * accepted only when the flag is false, and a reverse call only when it is true. Every animation
 * frame passes through update, which picks what to recolor based on the view's type.
 */
package com.galvivo.ui.effect

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ColorAnimation(private val view: View, fromColor: Int, toColor: Int, private val delayMillis: Long)
{
    /**
     * Flipped as soon as a start call is accepted, not when its animation ends.
     */
    private var isChanged = false

    /**
     * ArgbEvaluator interpolates each ARGB channel separately. At half of delayMillis, black to
     * white gives roughly 0xFF7F7F7F.
     */
    private val changeAnimation: ValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).apply {
        duration = delayMillis
        addUpdateListener { update(view, it) }
    }

    private val reverseAnimation: ValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor).apply {
        duration = delayMillis
        addUpdateListener { update(view, it) }
    }

    fun startChangeAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        // If the view is already changed, the call is ignored and neither callback runs.
        if(!isChanged)
        {
            isChanged = true
            // This clears only the start and end listener left by the previous call, so old
            // callbacks don't fire twice. The update listener added at construction stays
            // attached.
            changeAnimation.removeAllListeners()
            changeAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    end?.invoke()
                }
                override fun onAnimationRepeat(animation: Animator) { }
                override fun onAnimationCancel(animation: Animator) { }
                override fun onAnimationStart(animation: Animator) {
                    start?.invoke()
                }
            })
            changeAnimation.start()
        }
    }

    fun startReverseAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        if(isChanged)
        {
            isChanged = false
            reverseAnimation.removeAllListeners()
            reverseAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    end?.invoke()
                }
                override fun onAnimationRepeat(animation: Animator) { }
                override fun onAnimationCancel(animation: Animator) { }
                override fun onAnimationStart(animation: Animator) {
                    start?.invoke()
                }
            })
            reverseAnimation.start()
        }
    }

    private fun update(view: View, animator: ValueAnimator) {
        // ImageView is checked before TextView. A Button is a TextView, so it takes the TextView
        // branch.
        when(view)
        {
            is ImageView -> view.setColorFilter(animator.animatedValue as Int)
            is TextView ->
            {
                if (view.background != null)
                {
                    @Suppress("DEPRECATION")
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        view.background.colorFilter = BlendModeColorFilter(animator.animatedValue as Int, BlendMode.SRC_ATOP)
                    } else {
                        view.background.setColorFilter(animator.animatedValue as Int, PorterDuff.Mode.SRC_ATOP)
                    }
                } else {
                    // A TextView without a background has its text color animated instead.
                    view.setTextColor(animator.animatedValue as Int)
                }
            }
            else -> view.setBackgroundColor(animator.animatedValue as Int)
        }
    }
}
