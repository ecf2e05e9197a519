/*
 * Shows a promotion banner as a cached image with a force button, a close button and an optional
 * remaining-time strip. onCreateView inflates the layout, hides the layout's web view and spinner,
 * wires the image tap handler and both button touch handlers, fills the remaining-time strip and
 * queues a one-time text sizing for the next pre-draw, then leaves the banner invisible. show()
 * must come after onCreateView, because it loads the image into imageView from Glide's cache only;
 * either load outcome makes the banner and targetMainLayout visible and notifies a listener. The
 * button handlers use isOnForce and isOnClose to track the pressed animation, and each fires the
 * shared buttonClickedListener at most once by clearing it after use.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.getResourceContext
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionViewImageBanner(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : PromotionView(activity, webViewInfo, showAlways) {

    /**
     * Assigned in onCreateView; because it is lateinit, calling show() before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageView: ImageView

    /**
     * Receives image load success and image taps; force and close presses go to the inherited
     * buttonClickedListener instead.
     */
    internal var promotionViewImageViewBanner: PromotionViewImageBannerListener? = null
    /**
     * Stays null until onCreateView runs, so the visibility changes in show()'s callbacks do
     * nothing before that.
     */
    internal var imageBannerInstance: PromotionViewImageBanner? = null

    /**
     * Holds the elapsedRealtime of the last accepted image tap and is used by the debounce in
     * setupImageView.
     */
    private var mLastClickTime: Long = 0

    private lateinit var closeBtn: AppCompatImageView
    /**
     * True while the close button shows its pressed state, so repeated DOWN or MOVE events don't
     * restart the same animation.
     */
    private var isOnClose: Boolean = false

    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    /**
     * Same pressed-state guard as isOnClose, for the force button and its text color.
     */
    private var isOnForce: Boolean = false

    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView

    /**
     * Set by addViewSelf; show() makes it visible once the image load succeeds or fails.
     */
    internal var targetMainLayout: FrameLayout? = null

    /**
     * A null argument is ignored, which keeps any listener that was already set.
     */
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        listener?.let {
            promotionViewImageViewBanner = listener
        }
    }

    interface PromotionViewImageBannerListener {
        fun onLoadingComplete(webViewInfo: WebViewInfo)
        fun onTouch(webViewInfo: WebViewInfo)
    }

    override fun onCreateView(url: String) {
        mRoot = View.inflate(mActivity.getResourceContext(), Resource.getLayoutId(mActivity.getResourceContext(), "promotion_view_banner"), this) as PromotionView
        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        // mWebView gets a standalone HiveWebView here; the layout's own web view is only hidden,
        // in setupImageView and onCreateWebView.
        mWebView = HiveWebView(mActivity)

        remainTimeTitleTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()
        imageBannerInstance = this@PromotionViewImageBanner
        // Starts invisible; the Glide callbacks in show() reveal it once the load resolves.
        imageBannerInstance?.visibility = INVISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A new orientation can change the force button's height, so a fresh pre-draw listener
        // resizes the text.
        setAutoTextSize()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    /**
     * Hands back the layout's web view already set to GONE, so the banner never shows web content
     * through it.
     */
    override fun onCreateWebView(): HiveWebView {
        val customWebView: HiveWebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        customWebView.visibility = GONE
        return customWebView
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        val customWebView: WebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        customWebView.visibility = GONE

        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_spinner?.visibility = GONE

        // Only ACTION_UP counts as a tap. Other actions return true so the gesture keeps arriving,
        // while a rejected tap returns false. Example: taps at 5000 and 5600 ms differ by 600,
        // which is under 1000, so the second is dropped and mLastClickTime stays 5000; a tap at
        // 6100 passes.
        imageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val elapsedRealTime = SystemClock.elapsedRealtime()
                if (elapsedRealTime - mLastClickTime < MIN_CLICK_INTERVAL) {
                    return@setOnTouchListener false
                }

                mLastClickTime = SystemClock.elapsedRealtime()
                promotionViewImageViewBanner?.onTouch(mWebViewInfo)
            }
            true
        }

        imageView.visibility = View.VISIBLE
    }

    @MainThread
    override fun show() {
        // The orientation-specific URL is tried first and imageUrl is the fallback when it is null
        // or blank; if bannerDetail is null, the request is made with a null model.
        var imageUrl: String? = null

        mWebViewInfo.bannerDetail?.let {
            imageUrl = if (Util.isPortrait(mActivity)) {
                it.portImageUrl
            } else {
                it.landImageUrl
            }

            if (imageUrl.isNullOrBlank()) {
                imageUrl = it.imageUrl
            }
        }

        Glide.with(mActivity)
            .load(imageUrl)
            .onlyRetrieveFromCache(true)    // 캐시에 있는 이미지만 리로드
            .listener(object : RequestListener<Drawable> {
                // Even on failure the banner is made visible and then closed through
                // buttonClickedListener; returning false leaves Glide's own error handling for the
                // target in place.
                override fun onLoadFailed(p0: GlideException?, p1: Any?, p2: Target<Drawable>?, p3: Boolean): Boolean {
                    Logger.w(TAG, "show($imageUrl) onLoadFailed()\nGlideException: $p0")
                    targetMainLayout?.visibility = View.VISIBLE
                    imageBannerInstance?.visibility = View.VISIBLE
                buttonClickedListener?.onClose()
                return false
                }

                override fun onResourceReady(drawable: Drawable?, p1: Any?, p2: Target<Drawable>?, p3: DataSource?, p4: Boolean): Boolean {
                    Logger.d(TAG, "show($imageUrl) onResourceReady()\n")
                    targetMainLayout?.visibility = View.VISIBLE
                    imageBannerInstance?.visibility = View.VISIBLE
                    promotionViewImageViewBanner?.onLoadingComplete(mWebViewInfo)
                    // Returning false lets Glide set the drawable on imageView itself.
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * Clears the children and rebuilds the whole view, passing an empty string when mUrl is null;
     * fields such as mLastClickTime, isOnForce and both listeners keep their values.
     */
    override fun reCreate() {
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        show()
    }

    private fun drawRemainTimeLayout() {
        // The strip shows only when visiable is exactly "y" (case-sensitive, and null never
        // matches) and both message and time are non-blank; otherwise the layout's default
        // visibility stays.
        if(TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) {
            val topMessage = mWebViewInfo.bannerDetail?.eventPeriod?.message
            if (topMessage.isNullOrBlank()) return
            val remainTime = mWebViewInfo.bannerDetail?.eventPeriod?.time
            if (remainTime.isNullOrBlank()) return

            val remainTimeLayout: ConstraintLayout = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
            remainTimeLayout.visibility = View.VISIBLE

            remainTimeTitleTextView.text = topMessage
            remainTimeTextView.text = remainTime
        }
    }

    private fun setAutoTextSize() {
        val observer = viewTreeObserver
        if(observer.isAlive) {
            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // A height of zero means forceBtn hasn't been measured yet; returning true
                    // lets this frame draw and the check runs again on the next pre-draw.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }

                    if(viewTreeObserver.isAlive) {
                        // Removing the listener first means the sizing below runs once per
                        // registration.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    // Throws if the "com_galvivo_sdk_is_tablet" bool resource is missing from the
                    // package, because getIdentifier then returns 0.
                    val isTablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))
                    val fontPercent = if (isTablet) 0.55f else 0.46f
                    val paddingPercent = if (isTablet) 0.9f else 0.86f

                    // Example on a phone: a height of 100 px times 0.46 is 46, and divided by a
                    // scaledDensity of 2.0 that gives 23; the textSize setter reads this as sp.
                    var forceTextSize = (forceBtn.measuredHeight * fontPercent) / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = forceTextSize

                    // Both branches give 0.9 on tablets and 0.86 on phones, so the remaining-time
                    // texts come out at 23 × 0.86 = 19.78 sp in the phone example.
                    val detailPercent = if (isTablet) 0.9f else paddingPercent
                    forceTextSize *= detailPercent
                    remainTimeTitleTextView.textSize = forceTextSize
                    remainTimeTextView.textSize = forceTextSize

                    // Returning false cancels the current drawing pass, so the next frame is drawn
                    // with the new sizes.
                    return false
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout: ConstraintLayout = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))

        // Touch flow: DOWN turns the pressed state on, MOVE switches it as the finger leaves or
        // re-enters, and UP turns it off and fires only if the finger lifted inside. Any other
        // action returns false without changing the flag.
        forceLayout.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnForce.not()) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val isInside = isViewInside(view, event)
                    if (isInside) {
                        if (isOnForce.not()) {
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
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()

                        val isInside = isViewInside(view, event)
                        if (isInside) {
                            // The callbacks run 300 ms after the off animation starts. Clearing
                            // buttonClickedListener afterwards stops any later force or close
                            // press from firing again.
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    // onForce is delivered before onClose.
                                    buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300L)
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same press flow as the force button, but a release inside fires only onClose.
        closeBtn.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnClose.not()) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val isInside = isViewInside(view, event)
                    if (isInside) {
                        if (isOnClose.not()) {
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
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()

                        val isInside = isViewInside(view, event)
                        if (isInside) {
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300L)
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Only stores the layout; it is made visible later in show().
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    /**
     * Event coordinates are relative to the view, so bounds are 0 through measured size inclusive:
     * with a width of 200, x = 200 counts as inside and 200.5 does not.
     */
    private fun isViewInside(v: View?, ev: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        val x = ev.x
        val y = ev.y

        if (x < 0 || y < 0 || x > v.measuredWidth || y > v.measuredHeight) {
            return false
        }
        return true
    }

    companion object {
        /**
         * Milliseconds of elapsedRealtime between accepted image taps.
         */
        private const val MIN_CLICK_INTERVAL: Long = 1000
    }

    private fun startForceOnAnimation() {
        // A new drawable is created each time; if create returns null the icon stays unchanged,
        // but the text color is still set.
        val id = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animatedVectorDrawableCompat: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        animatedVectorDrawableCompat?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun startForceOffAnimation() {
        val id = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animatedVectorDrawableCompat: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        animatedVectorDrawableCompat?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    private fun startCloseOnAnimation() {
        // The close animations change only the icon; the close button has no text color to update.
        val id = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animatedVectorDrawableCompat: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        animatedVectorDrawableCompat?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    private fun startCloseOffAnimation() {
        val id = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animatedVectorDrawableCompat: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        animatedVectorDrawableCompat?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }
}
