/*
 * An image button that plays one animated vector drawable when a touch starts or moves back inside
 * it, and another when the touch lifts or leaves. After a lift inside, it reports a click after a
 * short delay. Each constructor stores the context and reads the two drawable ids from XML
 * attributes. The touch listener drives a pressed flag that gates each animation, so each plays
 * once per transition. Both animation methods build a fresh drawable from the stored id each time
 * and replace the current image.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class HiveAnimationButton : AppCompatImageView {

    interface OnClickedListener {
        fun onClick()
    }

    /**
     * Only one listener is held, so setting another replaces the previous one.
     */
    private var onClickedListener: OnClickedListener? = null

    fun setOnClickedListener( listener: OnClickedListener ) {
        this.onClickedListener = listener
    }

    @DrawableRes
    var onAnimationResourcesId : Int = 0

    @DrawableRes
    var offAnimationResourcesId : Int = 0

    /**
     * True from the press that played the on-animation until the lift or exit that plays the
     * off-animation; it stops repeated DOWN or MOVE events from restarting the same animation.
     */
    private var isOnClicked : Boolean = false

    internal lateinit var context : Context

    constructor( context: Context ): super( context ) {
        this.context = context
        this.onCreateView( null, 0 )
    }

    constructor( context: Context, attrs: AttributeSet ): super( context, attrs ) {
        this.context = context
        this.onCreateView( attrs, 0 )
    }

    constructor( context: Context, attrs: AttributeSet, defStyleAttr: Int ): super( context, attrs, defStyleAttr ) {
        this.context = context
        this.onCreateView( attrs, defStyleAttr )
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView( attrs: AttributeSet?, defStyleAttr: Int ) {
        try {
            // Attributes absent from the XML fall back to the two default close-button drawables;
            // if reading throws, the ids stay 0 unless set through the properties, and both
            // animations are skipped with a debug log.
            val ta = context.obtainStyledAttributes( attrs, R.styleable.HiveAnimationButton, defStyleAttr, 0 )

            this.onAnimationResourcesId = ta.getResourceId( R.styleable.HiveAnimationButton_OnAnimation, R.drawable.hive_default_popup_btn_close_up )
            this.offAnimationResourcesId = ta.getResourceId( R.styleable.HiveAnimationButton_OffAnimation, R.drawable.hive_default_popup_btn_close_down )

            ta.recycle()
        } catch (e : Exception) {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: ${e.message}")
        }

        this.setOnTouchListener { v: View?, e: MotionEvent ->
            when( e.action ) {
                MotionEvent.ACTION_DOWN -> {
                    if( !this.isOnClicked ) {
                        this.isOnClicked = true
                        onAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if( this.isOnClicked ) {
                        this.isOnClicked = false
                        offAnimation()

                        // The click fires only when the finger lifts inside the bounds; the
                        // listener runs 100 ms later on the view's message queue, after the
                        // off-animation has begun.
                        if( isViewInside( v , e ) ) {
                            postDelayed( { onClickedListener?.onClick() }, 100L )
                        }
                    }
                }

                // Dragging out of bounds plays the off-animation and clears the flag, so a later
                // UP reports no click; dragging back in replays the on-animation.
                MotionEvent.ACTION_MOVE -> {
                    if( isViewInside( v , e ) ) {
                        if (!this.isOnClicked) {
                            this.isOnClicked = true
                            onAnimation()
                        }
                    } else {
                        if( this.isOnClicked ) {
                            this.isOnClicked = false
                            offAnimation()
                        }
                    }
                }
                else -> {
                    // Other actions, such as ACTION_CANCEL, are left unconsumed and do not change
                    // the flag.
                    return@setOnTouchListener false
                }
            }

            return@setOnTouchListener true
        }
    }

    /**
     * Edges count as inside: with a measured width of 100, x = 0 and x = 100 both pass, while x =
     * -1 or x = 100.5 fail.
     */
    private fun isViewInside( v: View?, e: MotionEvent ): Boolean {
        return ( v != null
                && !(e.getX() < 0)
                && !(e.getY() < 0)
                && !(e.getX() > v.measuredWidth)
                && !(e.getY() > v.measuredHeight)
                )
    }

    private fun onAnimation() {
        if( this.onAnimationResourcesId == 0 ) {
            Logger.d( "OnAnimation attribute is not set" )
            return
        }

        // A new drawable is created on every call; if create returns null, the current image stays
        // as it is.
        AnimatedVectorDrawableCompat.create( context, this.onAnimationResourcesId )?.let {
            setImageDrawable( it )
            it.start()
        }
    }

    private fun offAnimation() {
        if( this.offAnimationResourcesId == 0 ) {
            Logger.d( "OffAnimation attribute is not set" )
            return
        }

        AnimatedVectorDrawableCompat.create( context, this.offAnimationResourcesId )?.let {
            setImageDrawable( it )
            it.start()
        }
    }
}
