/*
 * Shows a web page inside a coloured frame with a bottom bar of back, forward, refresh and close
 * buttons. Construction hands the URL, post data and two wrapping clients to the inherited
 * initialize. onCreateView inflates the layout and binds the progress bars and buttons. While
 * pages load, the wrapping WebView client drives the spinner, replaces failed top-level loads with
 * a bundled error page and, after each finished page, enables or greys out buttons from the
 * back/forward history. Scheme and file-chooser handling defer to the optional caller clients and
 * fall back to the default behaviour when those are null.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.annotation.RequiresApi

import com.prilerex.hivecore.Configuration
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.effect.setTouchEffect

@SuppressLint("ViewConstructor")
class HiveCustomViewBanner(
    activity: Activity,
    data: HiveCustomViewBannerData,
    private val listener: OnClosedListener?,
) : HiveView(activity) {

    /**
     * Each value goes through Color.parseColor, so it must be a form that method accepts, such as
     * #RRGGBB or #AARRGGBB, or an IllegalArgumentException is thrown when buttons are set up or
     * updated. frameColor tints the frame and the enabled buttons; navbarButtonInactiveColor tints
     * the disabled ones.
     */
    data class ViewAppearance(
        val frameColor: String,
        val navbarColor: String,
        val navbarButtonInactiveColor: String,
    )

    /**
     * These are bound in onCreateView, and the client callbacks below use them, so a page event
     * arriving before binding would throw UninitializedPropertyAccessException.
     */
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var spinnerProgressBar: ProgressBar
    private lateinit var btnPrev: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnRefresh: ImageView
    private lateinit var btnClose: ImageView

    private val appearance: ViewAppearance = data.appearance
    private val url: String = data.url
    private val postData: String = data.postData
    /**
     * The caller clients are not installed on the WebView. They are consulted only from the
     * wrappers below, for scheme events and file choosing.
     */
    private val webViewClient: HiveWebViewClient? = data.webViewClient
    private val chromeClient: WebChromeClient? = data.chromeClient

    /**
     * Only schemeEvent is delegated to the caller client; page lifecycle and error callbacks are
     * always handled here.
     */
    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return webViewClient?.schemeEvent(view, scheme) ?: super.schemeEvent(view, scheme)
        }

        // The spinner is brought to the front so it draws above the WebView it overlaps.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            spinnerProgressBar.bringToFront()
            spinnerProgressBar.visibility = VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            spinnerProgressBar.visibility = GONE
            // History is read after the page finishes, so the button states reflect the page just
            // loaded.
            checkHistoryAndUpdateButton()
        }

        // This deprecated callback carries no request, so every error reported through it replaces
        // the page.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showErrorPage(view)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Subresource failures, such as a missing image, are ignored; only a failing top-level
            // document shows the error page.
            if (request?.isForMainFrame == true) {
                showErrorPage(view)
            }
        }

        private fun showErrorPage(view: WebView?) {
            // Loading is stopped so the failed load does not continue before the local page
            // replaces it. The game language is passed as the lang query.
            // checkHistoryAndUpdateButton recognises this page by its file name.
            view?.stopLoading()
            val lang = Configuration.gameLanguage
            val errorPageUrl = "file:///android_res/raw/hive_error_embed.html?lang=$lang"
            view?.loadUrl(errorPageUrl)
        }
    }

    private val mChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Both bars get the same 0 to 100 value. For example, 60 keeps the loading bar visible
            // and 100 hides it with INVISIBLE, which keeps its layout space.
            spinnerProgressBar.progress = newProgress
            loadingProgressBar.progress = newProgress
            if (newProgress >= 100) {
                loadingProgressBar.visibility = INVISIBLE
            } else {
                loadingProgressBar.visibility = VISIBLE
            }
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>>?, fileChooserParams: FileChooserParams?): Boolean {
            // With no caller client, the default WebChromeClient returns false, so no chooser is
            // shown.
            return chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    init {
        // Kotlin initialises declarations in order, so this runs after the properties above are
        // assigned and both wrapping clients are non-null here; placed above them, it would pass
        // nulls.
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }

    override fun onCreateView(activity: Activity) {
        View.inflate(activity, Resource.getLayoutId(activity, "promotion_customview_v2_banner"), this).also {
            // Inflating with this as root returns this, so the cast to HiveView holds.
            mRoot = it as HiveView
            webView = findViewById(Resource.getViewId(activity, "promotion_customview_v2_webview"))
            spinnerProgressBar = findViewById(Resource.getViewId(activity, "promotion_view_spinner"))
            loadingProgressBar = findViewById(Resource.getViewId(activity, "promotion_customview_v2_loadingbar"))
        }
        // Runs after the layout is inflated, because the bar and button views it looks up live in
        // it.
        initButtons()
    }

    private fun initButtons() {
        // The frame background must currently resolve to a GradientDrawable, or the cast below
        // throws ClassCastException. Recolouring the drawable's fill keeps its shape.
        val navbarLinearLayout = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bottom"))
        val roundBackgroundLayout = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bg"))
        btnPrev = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_close"))

        // Frame color
        (roundBackgroundLayout.background.current as GradientDrawable).setColor(Color.parseColor(appearance.frameColor))

        // Navbar color
        navbarLinearLayout.setBackgroundColor(Color.parseColor(appearance.navbarColor))

        // Button images color
        btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
        btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
        btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
        btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

        // Button click listener
        btnPrev.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
            // backUrlIndex is passed to goBackOrForward as a step count. Zero would be no move, so
            // the click does nothing then.
            if (backUrlIndex != 0) {
                webView.goBackOrForward(backUrlIndex)
            }
        }

        btnNext.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
            if (forwardUrlIndex != 0) {
                webView.goBackOrForward(forwardUrlIndex)
            }
        }
        btnRefresh.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
            webView.reload()
        }
        btnClose.setTouchEffect(originalColor = Color.parseColor(appearance.frameColor)) {
            // The listener is notified before the activity finishes.
            listener?.onClosed()
            activity.finish()
        }

        // Button image src
        btnPrev.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_close_vector"))
    }

    private fun checkHistoryAndUpdateButton() {
        // copyBackForwardList returns a snapshot, so the size and current index read below stay
        // consistent with each other.
        val list = webView.copyBackForwardList()
        // With empty history there is nowhere to go back or forward, but refresh stays enabled.
        if (list.size == 0) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, true)
        } else {
            val currentItem = list.getItemAtIndex(list.currentIndex)
            // On the bundled error page, all three buttons, refresh included, are disabled, and
            // the back/forward checks are skipped.
            val isErrorPageLoaded = currentItem?.url?.contains("hive_error_embed.html") ?: false
            if (isErrorPageLoaded) {
                updateButtons(btnPrev, false)
                updateButtons(btnNext, false)
                updateButtons(btnRefresh, false)
                return
            }
            if (backUrlIndex == 0) {
                updateButtons(btnPrev, false)
            } else {
                updateButtons(btnPrev, true)
            }
            if (forwardUrlIndex == 0) {
                updateButtons(btnNext, false)
            } else {
                updateButtons(btnNext, true)
            }
            updateButtons(btnRefresh, true)
        }
    }

    /**
     * Sets both the enabled flag and the tint: frameColor when enabled, navbarButtonInactiveColor
     * otherwise.
     */
    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        view.isEnabled = isEnabled

        if (isEnabled) {
            view.setColorFilter(Color.parseColor(appearance.frameColor))
        } else {
            view.setColorFilter(Color.parseColor(appearance.navbarButtonInactiveColor))
        }
    }
}
