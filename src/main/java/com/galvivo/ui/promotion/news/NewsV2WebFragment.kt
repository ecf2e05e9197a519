/*
 * Shows one navigation menu entry's content in a HiveWebView. It POSTs basePostData, tagged with a
 * promotion view_type of contents, to the menu's link. onCreateView builds and configures the
 * WebView: scheme links go straight to NewsV2Activity's handler, main-frame load failures swap in
 * a bundled error page, and page script can call Android.retry() to resend the POST. When the
 * fragment is recreated, the saved WebView history is restored, and a new POST is made only if
 * that history is empty. Back walks the page history, then finishes the host activity.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Scheme
import org.json.JSONObject

class NewsV2WebFragment : NewsV2Fragment {

    lateinit var webView: HiveWebView
    private var menu: Navigation.Menu? = null
    private var basePostData: JSONObject? = null

    /**
     * No-argument constructor for re-creation by the framework; menu and basePostData stay null,
     * so no request is made.
     */
    @Suppress("UNUSED")
    constructor()
    constructor(menu: Navigation.Menu, basePostData: JSONObject?) {
        this.menu = menu
        this.basePostData = basePostData
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // webView exists only after onCreateView, so a save before that skips the WebView state.
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.news_web_fragment, container, false) as ViewGroup
        webView = root.findViewById(R.id.webView)
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return NewsV2Activity.schemeEventFunc(scheme)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorPage(webView)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures replace the page; errors from page resources are
                // ignored.
                if (request?.isForMainFrame == true) {
                    showErrorPage(webView)
                }
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.textZoom = 100 // Webview 자체적으로 스케일링을 줌. 그것을 방지
        webView.addJavascriptInterface(
            object : Any() {
                @JavascriptInterface
                fun retry() {
                    // Resends basePostData in its current form, which after postUrl already
                    // carries the promotion tag. The post goes to the main looper because
                    // interface calls arrive off the UI thread.
                    menu?.contents?.link?.let { url ->
                        basePostData?.let {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                webView.postUrl(url, it.toString().toByteArray())
                            }
                        }
                    }
                }
            }, "Android"
        )

        // On first creation the page is loaded. On recreation the restored history is kept, and a
        // POST is made only if nothing was restored.
        if (savedInstanceState == null) {
            postUrl()
        } else {
            webView.restoreState(savedInstanceState)
            val history = webView.copyBackForwardList()
            if (history.size == 0) {
                postUrl()
            }
        }

        return root
    }

    private fun postUrl() {
        // Changes the shared basePostData in place, and retry reuses the same object. Example:
        // {"a":1} becomes {"a":1,"promotion":{"view_type":"contents"}}.
        basePostData?.let {
            try {
                val promotion = JSONObject()
                promotion.put("view_type", "contents")
                it.put("promotion", promotion)
            } catch (e: Exception) {
                // A failed put is only logged, and the POST below is still sent.
                Logger.w("[NewsV2WebFragment] postUrl() \ne: ${e.message}")
            }
        }

        // A missing link or a null body means no request.
        menu?.contents?.link?.let { url ->
            basePostData?.let {
                webView.postUrl(url, it.toString().toByteArray())
            }
        }
    }

    override fun onBackPressed() {
        // Before onCreateView there is no WebView, so back finishes the activity directly.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.finish()
        }
    }

    /**
     * Unlike NewsV2View, this does not clear history after loading the error page, so back can
     * still return to earlier pages.
     */
    fun showErrorPage(webView: WebView) {
        webView.stopLoading()
        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${Configuration.gameLanguage}")
    }
}
