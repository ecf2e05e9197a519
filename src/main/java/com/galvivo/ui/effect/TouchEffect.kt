package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 *  터치 이펙트, 버튼에만 적용하세요.
 *
 * @changeColor 터치할때 변경될 색상 기본값은 #75000000
 * @originalColor 변경될 색상으로의 애니메이션이 시작될 색상 기본값은 투명색
 * @delayMillis 애니메이션 재생시간이자 onClickListener 호출까지의 지연시간. 기본값은 0.15초.
 * @customRect 버튼 클릭으로 판정할 영역. 기본값은 뷰의 크기. (단위 픽셀, 안드로이드 좌표계)
 * @delayClick onClickListener 호출 시 delayClick 동안 버튼을 Disable 한다. (단위 ms) 0의 경우 Disable 하지 않는다. 기본값은 0
 * @onClickListener 버튼 클릭 이벤트. 클릭으로 판단한 경우에만 동작.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(
    changeColor: Int = Color.argb(117, 0, 0, 0),
    originalColor: Int = Color.TRANSPARENT,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    delayClick: Long = 0,
    onClickListener: ((View) -> Unit)? = null) {
    // A non-transparent base colour is mixed half and half with the touch colour. For example, the
    // default argb(117,0,0,0) over opaque white gives roughly argb(186,128,128,128).
    val realChangeColor = if(originalColor != Color.TRANSPARENT) ColorUtils.blendARGB(changeColor, originalColor, 0.5F) else changeColor
    val colorAnimation = ColorAnimation(this, originalColor, realChangeColor, delayMillis)
    this.setOnTouchListener { view, event ->
        val rect = customRect ?: Rect(view.left, view.top, view.right, view.bottom)
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                colorAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> {
                colorAnimation.startReverseAnimation()
                // event.x and event.y are relative to the view, so adding left and top moves them
                // into the rect's parent coordinates.
                if(rect.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    onClickListener?.let { click ->
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The view is disabled before the click runs, so it stays off for
                            // delayClick ms counted from the click, not from the touch.
                            if(delayClick > 0) this.setDelayClickTimer(delayClick)
                            click.invoke(this) }, delayMillis)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                colorAnimation.startReverseAnimation()
            }
            else -> return@setOnTouchListener false
        }
        // Down, up and cancel are consumed, so the view's own click handling never sees them;
        // clicks come only through onClickListener.
        return@setOnTouchListener true
    }
}

/**
 *  터치 시 투명도 이펙트, 버튼에만 적용하세요.
 *
 * @fromAlpha 애니메이션이 시작될 알파값. 기본값은 0
 * @toAlpha 터치할때 변경될 알파값. 기본값은 1
 * @delayMillis 애니메이션 재생시간이자 onClickListener 호출까지의 지연시간. 기본값은 0.15초.
 * @customRect 버튼 클릭으로 판정할 영역. 기본값은 뷰의 크기. (단위 픽셀, 안드로이드 좌표계)
 * @delayClick onClickListener 호출 시 delayClick 동안 버튼을 Disable 한다. (단위 ms) 0의 경우 Disable 하지 않는다. 기본값은 0
 * @onClickListener 버튼 클릭 이벤트. 클릭으로 판단한 경우에만 동작.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(
    fromAlpha: Float = 0f,
    toAlpha: Float = 1f,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    delayClick: Long = 0,
    onClickListener: ((View) -> Unit)? = null
) {
    val alphaAnimation = VisibleAnimation(this, fromAlpha, toAlpha, delayMillis)
    this.setOnTouchListener { view, event ->
        val rect = customRect ?: Rect(view.left, view.top, view.right, view.bottom)
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                alphaAnimation.startVisibleAnimation()
            }
            MotionEvent.ACTION_UP -> {
                alphaAnimation.startInvisibleAnimation()
                // The hit test works the same way as in setTouchEffect, offsetting into parent
                // coordinates.
                if(rect.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                    onClickListener?.let { click ->
                        Handler(Looper.getMainLooper()).postDelayed({
                            if(delayClick > 0) this.setDelayClickTimer(delayClick)
                            click.invoke(this) }, delayMillis)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                alphaAnimation.startInvisibleAnimation()
            }
            else -> return@setOnTouchListener false
        }
        return@setOnTouchListener true
    }
}

/**
 *  버튼을 1회 클릭 후 일정시간 이후 재클릭 가능하도록 합니다.
 *
 * @delay 설정한 시간 이후 재클릭 가능하도록 합니다. (단위 ms)
 */
fun View.setDelayClickTimer(delay: Long = 500) {
    // Re-enabling is posted to the main looper, so a second call before the first delay ends is
    // re-enabled by the earlier timer.
    this.isEnabled = false
    Handler(Looper.getMainLooper()).postDelayed({
        this.isEnabled = true
    }, delay)
}
