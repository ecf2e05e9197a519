/*
 * Hosts a HiveWebView inside a FrameLayout and POSTs a JSON body to a stored URL. A subclass's
 * onCreateView must assign webView first, because onCreateWebView returns early without it;
 * initialize calls the two in that order. Once set up, scheme links go to NewsV2Activity's handler
 * when it is ready, and main-frame load failures swap in a bundled error page. Page script can
 * also resend the same POST through a JavaScript retry hook. Back presses walk the WebView history
 * before reaching the ButtonClickListener. The URL, the POST body and the back-button flag survive
 * recreation through a SavedState parcel, stored next to the WebView's own state in one Bundle.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.customview.view.AbsSavedState
import com.prilerex.hivecore.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONObject

abstract class NewsV2View : FrameLayout {

    val activity: Activity
    private var url = ""

    lateinit var viewType: ViewType
    /**
     * JSON sent as the POST body; when it is null, postWebView sends no request.
     */
    private var basePostData: JSONObject? = null
    protected var buttonClickListener: ButtonClickListener? = null

    var showBackButton = false
    lateinit var webView: HiveWebView

    interface ButtonClickListener {
        fun onBack()
    }

    enum class ViewType(val value: String) {
        FrameView("FrameView"),
        FullScreenView("FullScreenView")
    }

    constructor(activity: Activity, url: String, basePostData: JSONObject?, showBackButton: Boolean) : super(activity) {
        this.activity = activity
        this.url = url
        this.basePostData = basePostData
        this.showBackButton = showBackButton
    }

    /**
     * Order matters: onCreateView must set webView before onCreateWebView configures it.
     */
    fun initialize() {
        onCreateView()
        onCreateWebView()
    }

    abstract fun onCreateView()

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    open fun onCreateWebView() {
        // Without a webView from onCreateView, nothing is configured or loaded.
        if (!::webView.isInitialized) {
            return
        }

        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // Falls back to the default HiveWebViewClient handling until NewsV2Activity's
                // handler has been set.
                return if (NewsV2Activity.isSchemeEventFuncInitialized()) {
                    NewsV2Activity.schemeEventFunc(scheme)
                } else {
                    super.schemeEvent(view, scheme)
                }
            }

            // Any error reported by this older callback replaces the page with the error page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorPage()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures show the error page, so a failed image or script leaves
                // a loaded page in place.
                if (request?.isForMainFrame == true) {
                    showErrorPage()
                }
            }
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.textZoom = 100 // Webview 자체적으로 스케일링을 줌. 그것을 방지
        // Exposed to page script as Android, so the page can call Android.retry() to send the
        // original POST again.
        webView.addJavascriptInterface(
            object : Any() {
                @JavascriptInterface
                fun retry() {
                    // JavaScript interface calls arrive on a WebView background thread, so the
                    // reload is posted to the main looper, where WebView calls must run.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        postWebView()
                    }
                }
            }, "Android"
        )
        postWebView()
    }

    private fun postWebView() {
        // A blank URL or a null body means no request is made.
        if (this.url.isBlank()) return
        basePostData?.let {
            webView.postUrl(this.url, it.toString().toByteArray())
        }
    }

    fun showErrorPage() {
        webView.stopLoading()
        // The error page is localized by passing Configuration.gameLanguage as the lang query
        // parameter.
        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${Configuration.gameLanguage}")
        webView.clearHistory()
    }

    /**
     * A null listener is ignored, so this method cannot clear an existing listener.
     */
    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        if (listener != null) {
            this.buttonClickListener = listener
        }
    }

    /**
     * Back steps through page history first, and only when none is left does the listener's onBack
     * run.
     */
    fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            buttonClickListener?.onBack()
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // With no super state, none of the custom fields are saved.
        if (superState == null) {
            return superState
        }
        val ss = SavedState(superState)
        ss.url = url
        // The body is kept as JSON text and parsed again on restore, so all three fields can be
        // written with writeString.
        ss.basePostData = basePostData.toString()
        ss.showBackButton = showBackButton.toString()
        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            // Missing values fall back to an empty URL and, for the back-button flag, to true.
            url = state.url ?: ""
            basePostData = JSONObject(state.basePostData ?: "")
            showBackButton = state.showBackButton?.toBoolean() ?: true
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Save path for a host activity: the view's parcel goes under KEY_SAVE_PARCEL, and the WebView
     * writes its history into the same Bundle.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_SAVE_PARCEL, onSaveInstanceState())
        webView.saveState(outState)
    }

    /**
     * Reverses the save: the view's fields are restored first, then the WebView history, both from
     * the same Bundle.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>(KEY_SAVE_PARCEL))
        webView.restoreState(savedInstanceState)
    }

    /**
     * The parcel holds url, basePostData and showBackButton after the super state, and the reading
     * constructor and writeToParcel must keep that order.
     */
    class SavedState : AbsSavedState {
        var url: String? = null
        var basePostData: String? = null
        var showBackButton: String? = null

        constructor(superState: Parcelable) : super(superState)
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            url = source.readString()
            basePostData = source.readString()
            showBackButton = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(url)
            dest.writeString(basePostData)
            dest.writeString(showBackButton)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        const val KEY_SAVE_PARCEL = "NewsV2View.SAVE_PARCEL_KEY"
    }
}
