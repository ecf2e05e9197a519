package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

class TextFitTextView: AppCompatTextView {
	constructor( context: Context ): super( context )
	constructor( context: Context, attrs: AttributeSet ): super( context, attrs )
	constructor( context: Context, attrs: AttributeSet, defStyle: Int ): super( context, attrs, defStyle )

	internal var shrinkedSize = 0f
	internal var fit = false
	internal var expanded = false

	fun setFitTextToBox( fit: Boolean ) {
		this.fit = fit
	}

	override fun onDraw( canvas: Canvas ) {
		super.onDraw( canvas )
		// Each size change asks for another frame, so fit() runs again. The text first grows in 10 px
		// steps until it reaches the box.
		if( fit && fit() ) {
			invalidate()
		}
	}

	override fun onSizeChanged( w: Int, h: Int, oldw: Int, oldh: Int ) {
		super.onSizeChanged( w, h, oldw, oldh )
		// A new size resets both flags so that fitting runs again from the current text size.
		expanded = false
		shrinkedSize = 0f
	}

	protected  fun fit(): Boolean {
		val fixBoxHeight = height
		val lineCount = lineCount
		val r = Rect()
		getLineBounds( 0, r )
		// 마지막 줄의 baseline
		val bottom = getLineBounds( lineCount -1, r )
		val fontSizePix = textSize

		// 폰트 커지는 지점
		if( !expanded && bottom < fixBoxHeight ) {
			// 커졌다가 다시 줄어들지 확인하기 위함
			setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSizePix + 10 )

			return true
		}

		expanded = true

		// 폰트 줄어드는 지점
		// 폰트 줄이는 구간
		if( bottom > fixBoxHeight && fontSizePix > 10 ) {
			setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSizePix - 10 )
			return true
		}

		// A final 85% reduction leaves a margin. Once shrinkedSize is set, the fitting stops until
		// the next size change.
		if( shrinkedSize != fontSizePix ) {
			shrinkedSize = fontSizePix * 0.85f
			setTextSize( TypedValue.COMPLEX_UNIT_PX, shrinkedSize )
		}

		return false
	}

	companion object {
		internal val TAG = "TextFitTextView"
	}
}
