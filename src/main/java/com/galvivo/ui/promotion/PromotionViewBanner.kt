/*
 * Shows a promotion web page as a banner with two touch-driven buttons: a "force" button with a
 * text label, and a close button. onCreateView inflates the layout and loads the URL through
 * showWebView, which scales the page from the screen size. It then wires the button touch handlers
 * in drawOutline and sizes the label once layout has measured the button. Each button keeps a
 * pressed flag, so its on/off animations run only when that state changes. A release inside a
 * button calls the listener after 300 ms and then clears it, so later releases reach nothing.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.getResourceContext
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource.getColor
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.Util.getScreenSize

/**
 * banner 형태로 보여주는 WebView Layer
 */
class PromotionViewBanner(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) :
    PromotionView(activity, webViewInfo, showAlways) {
    /**
     * Assigned in drawOutline; setAutoTextSize reads forceBtn and forceTextView, so drawOutline
     * must run first.
     */
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var closeBtn: AppCompatImageView
    /**
     * True while the force button shows its "on" look; the touch handler flips it only on
     * transitions, so an animation is never restarted mid-press.
     */
    private var isOnForce = false
    private var isOnClose = false
    override fun onCreateView(url: String) {
        val packageContext = getResourceContext(mActivity)
        // Inflates into this view, so later findViewById calls on this and on mRoot search the
        // same tree.
        mRoot = inflate(
            packageContext, getLayoutId(packageContext, "promotion_view_banner"), this
        ) as PromotionView
        mUrl = url
        // mUrl was just set from the non-null url, so the fallback is not reached here.
        showWebView(mUrl ?: "")
        // Must precede setAutoTextSize, whose pre-draw callback dereferences forceBtn.
        drawOutline(mWebViewInfo)
        setAutoTextSize()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
        // Looks the flag up by name in the host app's package, so that package must define this
        // bool resource.
        val tablet = resources.getBoolean(
            mActivity.resources.getIdentifier(
                "com_galvivo_sdk_is_tablet",
                "bool",
                mActivity.packageName
            )
        )
        val size = getScreenSize(mActivity)
        // Integer arithmetic truncates: a phone 1080 px wide gives 1080*95/480 = 213, and a tablet
        // 1952 px tall gives 1952*30/976 = 60.
        val scale: Int = if (tablet) {
            size.y * 30 / 976
        } else {
            size.x * 95 / 480
        }
        // WebView takes this value as a percentage of the page's natural size.
        mWebView.setInitialScale(scale)
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = mRoot.findViewById<View>(getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Consuming ACTION_MOVE stops the page from scrolling or being dragged, while DOWN and UP
        // return false, so taps still reach the page.
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                return@setOnTouchListener true
            }
            false
        }
        // Looked up on this view rather than on mRoot; both refer to the same inflated tree.
        promotion_view_spinner = findViewById<View>(getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        return webView
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()
    }

    private fun setAutoTextSize() {
        // If the observer is dead, no listener is added and the label keeps its current size.
        if (!viewTreeObserver.isAlive) return
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Before layout the height is 0; returning true lets this frame draw and keeps the
                // listener for the next pass.
                if (forceBtn.measuredHeight == 0) {
                    return true
                }
                if (viewTreeObserver.isAlive) {
                    // Removed so the sizing runs once per call to setAutoTextSize.
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                val tablet = resources.getBoolean(
                    mActivity.resources.getIdentifier(
                        "com_galvivo_sdk_is_tablet",
                        "bool",
                        mActivity.packageName
                    )
                )
                val factor = if (tablet) 0.55f else 0.46f
                // Dividing by scaledDensity turns pixels into sp, the unit the textSize setter
                // uses. For example, a 96 px phone button gives 96*0.46 = 44.16 px, which is 14.72
                // sp at scaledDensity 3.
                val size = forceBtn.measuredHeight * factor / resources.displayMetrics.scaledDensity
                forceTextView.textSize = size
                // Returning false cancels this frame, so the next one draws with the new text
                // size.
                return false
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        (findViewById<View>(getViewId(mActivity, "promotion_view_banner_force_layout")) as ConstraintLayout).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN->{
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_UP->{
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                        // A release counts as a click only inside the layout's bounds; releasing
                        // outside just reverts the look.
                        if (isViewInside(v, event)) {
                            // The 300 ms delay lets the off animation play. Both callbacks run
                            // before the listener is nulled, so a second queued release finds
                            // nothing to call.
                            postDelayed({
                                buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                buttonClickedListener?.onClose()
                                buttonClickedListener = null
                            }, 300)
                        }
                    }
                }
                // Dragging out of the bounds turns the button off, and dragging back in turns it
                // on again, without firing a click.
                MotionEvent.ACTION_MOVE->{
                    if (isViewInside(v, event)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                else->return@setOnTouchListener false
            }
            // Returning true consumes the handled actions, so this view keeps receiving the rest
            // of the gesture.
            true
        }
        forceBtn = findViewById<View>(getViewId(mActivity, "promotion_view_banner_force_btn")) as AppCompatImageView
        forceTextView = findViewById<View>(getViewId(mActivity, "promotion_view_banner_force_textview")) as TextView
        closeBtn = findViewById<View>(getViewId(mActivity, "promotion_view_banner_close_btn")) as AppCompatImageView
        // Same press logic as the force layout, but the listener sits on the button itself, and a
        // release only calls onClose.
        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN->{
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                MotionEvent.ACTION_UP->{
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                        if (isViewInside(v, event)) {
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300)
                        }
                    }
                }
                MotionEvent.ACTION_MOVE->{
                    if (isViewInside(v, event)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                else->return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Event coordinates are relative to v, and the bounds are inclusive. For a 100×50 view, (100,
     * 50) is inside, while (-1, 10) is not.
     */
    private fun isViewInside(v: View?, event: MotionEvent): Boolean {
        return (v != null
                && event.x >= 0 && event.y >= 0 && event.x <= v.measuredWidth && event.y <= v.measuredHeight)
    }

    private fun startForceOnAnimation() {
        val avd = getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        // If the drawable cannot be created, the icon is left as is, but the text colour still
        // changes.
        val animation = AnimatedVectorDrawableCompat.create(mActivity, avd)
        if (animation != null) {
            forceBtn.setImageDrawable(animation)
            animation.start()
        }
        forceTextView.setTextColor(getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun startForceOffAnimation() {
        val avd = getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, avd)
        if (animation != null) {
            forceBtn.setImageDrawable(animation)
            animation.start()
        }
        forceTextView.setTextColor(getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * Unlike the force button, the close button has no label, so only its icon changes.
     */
    private fun startCloseOnAnimation() {
        val avd = getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, avd)
        if (animation != null) {
            closeBtn.setImageDrawable(animation)
            animation.start()
        }
    }

    private fun startCloseOffAnimation() {
        val avd = getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, avd)
        if (animation != null) {
            closeBtn.setImageDrawable(animation)
            animation.start()
        }
    }
}
