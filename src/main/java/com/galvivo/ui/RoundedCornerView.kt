package com.galvivo.ui

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * A frame that clips its children to rounded corners whose radius scales with the frame's size.
 */
class RoundedCornerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var scaleByWidth = true
    private var baseSize = 0f
    private var cornerSize = 0f

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val size = if (scaleByWidth) view.width else view.height
                // An unset baseSize (0) gives square corners and avoids dividing by zero.
                val radius = if (baseSize > 0f) cornerSize * size / baseSize else 0f
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        // Without this, children would draw past the rounded outline.
        clipToOutline = true
    }

    /**
     * The radius is cornerSize when the frame's width (scaleBy 1) or height (scaleBy 0) equals
     * baseSize, and grows or shrinks in proportion; e.g. (1, 439f, 8.5f) on a 878 px wide frame
     * gives 17 px.
     */
    fun setScaledCornerSize(scaleBy: Int, baseSize: Float, cornerSize: Float) {
        // Any value other than 1 scales by height.
        this.scaleByWidth = scaleBy == 1
        this.baseSize = baseSize
        this.cornerSize = cornerSize
        invalidateOutline()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The radius depends on the size, so the outline is rebuilt on every size change.
        invalidateOutline()
    }
}
