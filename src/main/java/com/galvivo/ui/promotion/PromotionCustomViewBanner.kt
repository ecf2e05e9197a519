/*
 * Builds a banner-style promotion view that inflates its own layout, hosts a HiveWebView with two
 * progress bars, and adds four image buttons (previous, next, refresh, close) tied to the web
 * view's history. onCreateView inflates the layout first, then calls showWebView and initButtons;
 * later lookups depend on the views in that tree. When WebViewInfo carries an appearance, its
 * colors style the frame and buttons, the buttons get touch handlers, and a history listener
 * enables or disables each button. The base-class fields backUrlIndex and forwardUrlIndex drive
 * both navigation and enabling, where zero means no step is available.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebBackForwardList
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewBanner: PromotionView {

    /**
     * Set only in onCreateWebView, and used by every button handler and by the history listener.
     */
    private lateinit var myWebView: HiveWebView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    /**
     * Create a new PromotionCustomViewBanner.
     */
    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    /*
     * Append the View from the inflater xml and fill it with our content.
     * Requires: the url for our main webview
     */
    override fun onCreateView(url: String) {
        // now set our root view to it
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_customview_v2_banner"), this) as PromotionView
        // Inflation must come first: showWebView and initButtons find their views by id inside the
        // tree attached here.
        showWebView(url)
        initButtons()
    }

    /**
     * Finds the web view, the spinner and the loading bar by resource name in the inflated layout,
     * stores them in fields, and returns the web view. A missing id or a mismatched view type
     * makes the cast throw.
     */
    override fun onCreateWebView(): HiveWebView {

        // set webview
        (findViewById<View>(
            Resource.getViewId(mActivity, "promotion_customview_v2_webview")
        ) as HiveWebView).also { myWebView = it }

        // set progress bar
        promotion_view_spinner =
            findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_customview_loading_progress = findViewById<View>(
            Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar")
        ) as ProgressBar

        return myWebView
    }

    private fun initButtons() {

        val bottom = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom")) as LinearLayout
        val background = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_bg")) as LinearLayout

        // get buttons
        btnPrev = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev")) as ImageView
        btnNext = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next")) as ImageView
        btnRefresh = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh")) as ImageView
        btnClose = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close")) as ImageView

        // customize appearance
        val appearance = mWebViewInfo.appearance
        // Without an appearance, the buttons only receive their images: they get no tint, no touch
        // handler and no history listener.
        if (null != appearance) {

            // customize background
            (background.background.current as GradientDrawable).setColor(Color.parseColor(appearance.frameColor))
            bottom.setBackgroundColor(Color.parseColor(appearance.navbarColor));

            // customize colors
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            // set touch effects
            btnPrev.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
                // goBackOrForward takes a signed step count, so a backUrlIndex of -2 would move
                // two entries back. Zero is skipped because there is nowhere to go.
                if (backUrlIndex != 0) myWebView.goBackOrForward(backUrlIndex)
            }

            btnNext.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0) myWebView.goBackOrForward(forwardUrlIndex)
            }

            btnRefresh.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }

            btnClose.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
                // Dropping the listener stops further button updates before the close callback
                // runs.
                if (null != mWebViewHistoryListener) mWebViewHistoryListener = null

                buttonClickedListener?.onClose()
            }
        }

        // set images
        btnPrev.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        // The listener exists only when appearance is non-null. This matters because updateButtons
        // reads colors from the appearance.
        if (null != appearance) mWebViewHistoryListener = object: PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {

                val webBackForwardList: WebBackForwardList = myWebView.copyBackForwardList()

                // With an empty history there is no current entry to inspect: back and forward are
                // disabled, and refresh stays enabled.
                if (webBackForwardList.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                    return
                }

                var isErrorPage: Boolean
                val historyItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex)

                // The current entry is the error page when its URL contains this file name. In
                // that case all three navigation buttons are disabled, including refresh.
                isErrorPage = (historyItem != null && historyItem.url.contains("hive_error_embed.html"))

                // Disable all buttons on the error page
                if (isErrorPage) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, false)
                }
                else {
                    // This uses the same zero test as the click handlers, so a button is enabled
                    // exactly when pressing it would navigate.
                    if (backUrlIndex == 0) updateButtons(btnPrev, false)
                    else updateButtons(btnPrev, true)
                    if (forwardUrlIndex == 0) updateButtons(btnNext, false)
                    else updateButtons(btnNext, true)
                    // just reload
                    updateButtons(btnRefresh, true)

                }
            }
        }

    }

    /**
     * Sets the enabled flag and tints the button with frameColor when it is enabled and
     * navbarButtonInactiveColor when it is disabled. It is called only from the history listener,
     * which exists only when appearance is non-null.
     */
    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        if (isEnabled) {
            view.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        }
        else {
            view.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
        }
    }

}
