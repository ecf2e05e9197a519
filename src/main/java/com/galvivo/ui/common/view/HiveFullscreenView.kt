/*
 * Shows a web page fullscreen inside an activity, with a loading spinner and an animated close
 * button. The URL, optional POST body and optional delegate clients come from the data object;
 * init passes them, with the view's own wrapping clients, to the base initialize, which inflates
 * the layout through onCreateView before configuring and loading the WebView. The wrapping clients
 * drive the spinner and swap a failed main-frame load for a bundled error page. Scheme events and
 * file-chooser requests go to the supplied delegates, with default handling when none was given.
 */
package com.galvivo.ui.common.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import com.prilerex.hivecore.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.view.HiveAnimationButton

class HiveFullscreenView constructor(
    activity: Activity,
    data: HiveFullscreenViewData,
    private val listener: OnClosedListener?
) : HiveView(activity) {

    private val url = data.url
    private val postData = data.postData
    private val webViewClient = data.webViewClient
    private val chromeClient = data.chromeClient

    private lateinit var progressBar: ProgressBar

    private lateinit var closeButton: HiveAnimationButton

    /**
     * Scheme events fall back to the base HiveWebViewClient handling only when no delegate client
     * was supplied.
     */
    private val mWebViewClient = object : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return webViewClient?.schemeEvent(view, scheme) ?: super.schemeEvent(
                view,
                scheme
            )
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = ProgressBar.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = ProgressBar.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // A failed main-frame load is replaced by the bundled error page, so the back and forward
            // helpers must skip it in the history.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showErrorPage(view)
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // A failed subresource such as an image or script leaves the page in place; only a
            // main-frame failure replaces it.
            if (request?.isForMainFrame == true) {
                showErrorPage(view)
            }
        }

        private fun showErrorPage(view: WebView?) {
            // Stopping first halts the failing load before the bundled page is loaded from raw
            // resources, with the game language passed as a query parameter.
            view?.stopLoading()
            val lang = Configuration.gameLanguage
            view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$lang")
        }
    }

    private val mChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.progress = newProgress
        }

        @RequiresApi(21)
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Without a supplied chrome client, the default WebChromeClient result is returned.
            return chromeClient?.onShowFileChooser(
                webView,
                filePathCallback,
                fileChooserParams
            ) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    /**
     * This block must stay below the client properties, because Kotlin runs initializers in
     * declaration order and an earlier init would pass clients that are not yet assigned. The call
     * also assigns progressBar through onCreateView before any page callback can touch it.
     */
    init {
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }

    override fun onCreateView(activity: Activity) {
        // Passing this as the root attaches the layout here, and View.inflate then returns this
        // view, which is why the cast holds.
        mRoot = View.inflate(
            activity,
            Resource.getLayoutId(activity, "hive_authv4_dialog"),
            this
        ) as HiveView

        // The base initialize skips all WebView setup and loading unless this property is assigned
        // here.
        webView = findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        closeButton = findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))

        closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
        closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
        closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                listener?.onClosed()
                activity.finish()
            }
        })

        progressBar = findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
    }
}
