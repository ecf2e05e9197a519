package com.galvivo.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class TextFitTextView extends AppCompatTextView {
	
	static final String TAG = "TextFitTextView";
	boolean fit = false;
	boolean expanded = false;
	float shrinkedSize = 0;
	
	public TextFitTextView(Context context) {
		super(context);
	}
	
	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setFitTextToBox(Boolean fit) {
		this.fit = fit;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fit == false) {
			return;
		}
		
		if (fit()) {
			// Each call to fit() changes the size by one step, and the next frame calls onDraw again,
			// so this loops until fit() returns false.
			invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size clears both flags so the fit restarts from growing.
		expanded = false;
		shrinkedSize = 0;
	}
	
	/***
	 * 
	 * @return true when text was changed
	 */
	protected boolean fit() {
		boolean ret = true;
		final int targetHeight = getHeight();
		int lineCount = getLineCount();
		Rect r = new Rect();
		getLineBounds(0, r); // first line
		// Line bounds give the baseline of the last line, which is compared with the view height.
		int textHeight = getLineBounds(lineCount - 1, r); // baseline of the last line
		
		float textSize = getTextSize();
		
		final int EXPANSION = 10;
		// Grows by 10 px while the text is short. After the first overflow it only shrinks in 10
		// px steps while the size is above 10. It then sets a final 0.85 scale once, e.g. 40 to
		// 34, and stops when the size equals that value.
		if (expanded == false && textHeight < targetHeight) { // try to expand
																// the text
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + EXPANSION);
			
		} else {
			expanded = true;
			if (textHeight > targetHeight && textSize > EXPANSION) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - EXPANSION);
			} else { // fit
				if (shrinkedSize != textSize) {
					shrinkedSize = textSize * .85f;
					setTextSize(TypedValue.COMPLEX_UNIT_PX, shrinkedSize);
					
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}
}
