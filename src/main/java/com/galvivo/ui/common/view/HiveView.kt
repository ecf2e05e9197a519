/*
 * Base for a FrameLayout that hosts a HiveWebView. initialize first has the subclass inflate its
 * views and assign webView; only if webView was assigned does it apply clients and settings and
 * then start the load. The two index properties give offsets for back and forward navigation that
 * skip history entries of the bundled error page.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient

@SuppressLint("ViewConstructor")
abstract class HiveView constructor(val activity: Activity) : FrameLayout(activity) {
    private val TAG = HiveView::class.java.simpleName

    lateinit var mRoot: HiveView
    lateinit var webView: HiveWebView

    abstract fun onCreateView(activity: Activity)

    fun initialize(
        activity: Activity,
        url: String? = null,
        postData: String? = null,
        webViewClient: HiveWebViewClient? = null,
        webChromeClient: WebChromeClient? = null
    ) {
        onCreateView(activity)
        if (!this::webView.isInitialized) {
            Logger.d(TAG, "Not onCreateWebView. ")
            return
        }

        Logger.d(TAG, "onCreateWebView")
        onCreateWebView(webViewClient, webChromeClient)
        onLoadWebView(url, postData)
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun onCreateWebView(
        webViewClient: HiveWebViewClient?,
        webChromeClient: WebChromeClient?
    ) {
        webView.apply {
            // A null client leaves the WebView's current client in place.
            webViewClient?.let { setWebViewClient(it) }
            webChromeClient?.let { setWebChromeClient(it) }

            settings.javaScriptEnabled = true
            settings.defaultTextEncodingName = Charsets.UTF_8.name()
            // Cached copies are used even when expired; the network is used only when nothing is
            // cached.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // Lets the embedded error page trigger a reload
            addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    // JavascriptInterface methods are called off the UI thread, so the reload is
                    // posted to it; the json argument is only logged.
                    activity.runOnUiThread {
                        reload()
                    }
                }

                @JavascriptInterface
                fun retry(json: String) {
                    Log.d("JS", "retry with params: $json")
                    activity.runOnUiThread {
                        reload()
                    }
                }
            }, "Android")
        }
    }

    open fun onLoadWebView(url: String?, postData: String?) {
        // Nothing loads for a null or empty url; non-empty postData turns the load into a POST of
        // its UTF-8 bytes.
        if (!url.isNullOrEmpty()) {
            if (!postData.isNullOrEmpty()) {
                webView.postUrl(url, postData.toByteArray())
            } else {
                webView.loadUrl(url)
            }
        }
    }

    // Steps back past any error pages in the history
    protected val backUrlIndex: Int get() {
        // With history [A, err, err, B] and B current, the walk reaches index -3 and stops at A,
        // so -3 lands on A. If every earlier entry is an error page, or B is first, that offset is
        // unreachable and 0 is returned.
        var index = -1
        val historyList = webView.copyBackForwardList()
        var i = historyList.currentIndex - 1
        if (i >= 0) {
            do {
                val url = historyList.getItemAtIndex(i--).url
                if (!url.contains("hive_error_embed.html")) {
                    break
                }
                index--
            } while (i >= 0)
        }
        return if (webView.canGoBackOrForward(index)) {
            index
        } else 0
    }

    // Steps forward past any error pages in the history
    protected val forwardUrlIndex: Int get() {
        // With [A, err, C] and A current, the error entry raises the offset to 2 and C stops the
        // walk. A null history list, or no non-error page ahead, returns 0.
        var index = 1
        val historyList = webView.copyBackForwardList() ?: return 0

        var i = historyList.currentIndex + 1
        val size = historyList.size
        if (i < size) {
            do {
                val url = historyList.getItemAtIndex(i++).url
                if (!url.contains("hive_error_embed.html")) {
                    break
                }
                index++
            } while (i < size)
        }
        return if (webView.canGoBackOrForward(index)) {
            index
        } else 0
    }
}
