/*
 * A FrameLayout that clips its children to rounded corners. The radius defaults to 15 dp converted
 * to pixels, and the round styleable attribute can override it. On API 21 and up it sets a
 * GradientDrawable with that radius as the background and clips to its outline. Below 21, onDraw
 * clips the canvas to a rounded-rect path instead. Software layers are used through API 22 and
 * hardware layers after that.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import com.galvivo.base.R

open class PromotionCustomViewRoundedCorner : FrameLayout {
    //rounded value
    private val CORNER_RADIUS = 15f
    protected var cornerRadius: Float = 0f

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private fun init(context : Context, attrs : AttributeSet?, defStyleAttr : Int) {
        //get data
        val r = context.resources
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, r.displayMetrics)
        // The defStyleAttr passed in is not forwarded here; both default style arguments are 0, so
        // only attrs and theme values apply.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.PromotionViewRoundedCorner, 0, 0)
        cornerRadius = px

        try {
            cornerRadius = array.getDimension(R.styleable.PromotionViewRoundedCorner_round, cornerRadius)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // recycle is in finally so the TypedArray is returned even if reading fails, which
            // leaves the dp default as the radius.
            array.recycle()
        }

        //지원하지 않는 사용자를 위한 소프트웨어 방식
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        //rounding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val shape = GradientDrawable()
            shape.cornerRadius = cornerRadius
            // This replaces any background set earlier; clipToOutline then clips the children to
            // this drawable's rounded outline.
            background = shape
            clipToOutline = true
        }
    }

    override fun onDraw(canvas:Canvas) {
        super.onDraw(canvas)
        //롤리팝 미만 사용자를 위한 클리핑
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var path = Path()
            // The path spans the whole canvas, so a 200x100 canvas with radius 30 clips to a
            // 200x100 rectangle with 30 px corners.
            val rect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(path)
        }
    }
}
