package com.galvivo.authv4

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme

class AuthV4AgreementDialog(activity: Activity, private val agreementList: ArrayList<AuthV4Impl.Agreement>, agreementDialogListener: AuthV4AgreementDialogListener?): AuthV4WebViewDialog(activity) {

    /**
     * Index of the next entry that nextAgreement hands out; it only grows, so each entry is taken
     * at most once.
     */
    private var agreementCount: Int = 0
    /**
     * Set by a main-frame failure and cleared when a new page starts; LocalDataRunnable reads it
     * to decide whether to skip the entry.
     */
    private var webViewErrorFlag = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backKeyHandler = BackKeyHandler()
    /**
     * True while the displayed entry is REQUIRE, so a dismissal with it set counts as refusal
     * rather than a finish.
     */
    internal var destroyParentActivity = true
    /**
     * Set at each page start and cleared only by onPageFinished, so a page still loading when the
     * 10 s timer fires is treated as failed.
     */
    private var webViewTimeoutFlag = true
    private val agreement_version = -1
    /**
     * Entries in the order they were confirmed or skipped as not needing display; handed to the
     * listener as the result.
     */
    internal val agreedList = arrayListOf<AuthV4Impl.Agreement>()

    /**
     * Holds the last string the page posted through hiveInterface, and stays empty if the page
     * never posts.
     */
    internal var jsMessage: String = ""

    private var backKeyText = "Back press again to exit."

    private var currentAgreement: AuthV4Impl.Agreement?

    private inner class AgreementWebViewCallback : HiveWebViewClient() {

        // One instance is reused so that removeCallbacks can cancel every pending post of it
        // before a new timer is set.
        var localDataRunnable = LocalDataRunnable()

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : $url")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted")
            progressBar?.visibility = View.VISIBLE
            // Each page start resets both flags and replaces any pending fallback with a fresh 10
            // s timeout, so a failure on the previous page cannot skip this one.
            webViewTimeoutFlag = true
            webViewErrorFlag = false
            this@AuthV4AgreementDialog.mainHandler.removeCallbacks(localDataRunnable)
            this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 10000L)
            super.onPageStarted(view, url, favicon)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nschemeEvent url : $scheme")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nschemeEvent")
            try {
                if (this@AuthV4AgreementDialog.scheme == scheme.scheme && this@AuthV4AgreementDialog.host == scheme.host) {
                    this@AuthV4AgreementDialog.destroyParentActivity = false
                    this@AuthV4AgreementDialog.currentAgreement?.apply {
                        this.scheme = scheme.url
                        this.parameter = scheme.parameter
                    }
                    this@AuthV4AgreementDialog.closeAgreement()
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : $url")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished")
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
            // A blank page counts as a failed load; the fallback is posted with no delay instead
            // of run inline, so it runs after this callback returns.
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n")
                webViewErrorFlag = true
                this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 0L)
            }
        }

        // This legacy callback has no request to filter on, so every report it receives marks the
        // entry as failed.
        @Deprecated(message = "")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.wL(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError url : $failingUrl")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError errorCode : $errorCode")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError description : $description")
            webViewErrorFlag = true
            // Errors wait 2 s before falling back. The flag stays set until the next page starts,
            // so the fallback still runs after the error page's onPageFinished.
            this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 2000L)
        }

        @TargetApi(23)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonReceivedError url : ${request.url}")
            // Only main-frame failures skip the entry; a failed image or script leaves the
            // agreement page usable and goes to the base client.
            if (request.isForMainFrame) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame ErrorCode : ${error.errorCode}")
                LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame Description : ${error.description}")
                webViewErrorFlag = true
                this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 2000L)
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(23)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Same main-frame rule for HTTP statuses: a 404 on the page itself skips the entry
            // after 2 s, while a 404 on a stylesheet does not.
            if (request.isForMainFrame) {
                LoggerImpl.dL(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : ${request.url}")
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : ${errorResponse.statusCode}")
                webViewErrorFlag = true
                this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 2000L)
            } else {
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : ${error.primaryError}")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : $error")
            super.onReceivedSslError(view, handler, error)
            // Whatever the base client does with the SslErrorHandler, the entry is still marked
            // failed and skipped 2 s later.
            webViewErrorFlag = true
            this@AuthV4AgreementDialog.mainHandler.postDelayed(localDataRunnable, 2000L)
        }

        inner class LocalDataRunnable : Runnable {
            override fun run() {
                // The flags are read when the runnable runs, not when it is posted. If a page
                // finishes at 3 s, both flags are false when the 10 s timer fires, so the run does
                // nothing.
                if (this@AuthV4AgreementDialog.webViewTimeoutFlag || this@AuthV4AgreementDialog.webViewErrorFlag) {
                    progressBar?.visibility = View.GONE
                    destroyParentActivity = false
                    // Clearing the current entry before closeAgreement keeps the failed entry out
                    // of agreedList while still advancing to the next one.
                    currentAgreement = null
                    closeAgreement()
                }
            }
        }
    }

    /**
     * Message 0 is sent 2 s after a first back press and clears the shared flag, so a later press
     * shows the toast again.
     */
    class BackKeyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> backKeyFlag = false
            }
            super.handleMessage(msg)
        }
    }

    init {
        // The flag is shared by all instances, so each new dialog clears any double-press window
        // left by an earlier one.
        backKeyFlag = false
        backKeyText = Resource.getString("hive_useragree_dialog_backkey") ?: "Back press again to exit."
        // The first entry is taken before show runs, so show can decide at once whether to display
        // or skip it.
        currentAgreement = nextAgreement()
        url = ""

        postData = if (!TextUtils.isEmpty(postData)) postData else ""
        scheme = "c2s"
        host = "activeuser"
        closeButtonType = CloseButtonType.TYPE_NONE
        // With exit events enabled, ending while a REQUIRE entry is active reports a deny with a
        // DoExit code. In every other case the collected list and jsMessage are reported as a
        // finish.
        authV4WebViewDialogListener = object : AuthV4WebViewDialogListener {
            override fun onWebViewFinish(scheme: String?) {
                agreementDialogListener?.apply {
                    if (ConfigurationImpl.exitEventEnabled) {
                        if (destroyParentActivity)
                            this.onAgreementDeny(ResultAPI(ResultAPI.Code.AuthV4AgreementFail_DoExit, ""))
                        else
                            this.onAgreementFinish(
                                this@AuthV4AgreementDialog.agreedList,
                                this@AuthV4AgreementDialog.jsMessage
                            )
                    } else {
                        this.onAgreementFinish(this@AuthV4AgreementDialog.agreedList, this@AuthV4AgreementDialog.jsMessage)
                    }
                }
            }

            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val errorMsg = "[AgreementDialog] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                agreementDialogListener?.apply {
                    if (ConfigurationImpl.exitEventEnabled) {
                        if (destroyParentActivity)
                            // Same decision as onWebViewFinish, but a deny here carries the
                            // web-view-error DoExit code.
                            this.onAgreementDeny(ResultAPI(ResultAPI.Code.AuthV4AgreementFailWithWebviewError_DoExit, ""))
                        else
                            this.onAgreementFinish(
                                this@AuthV4AgreementDialog.agreedList,
                                this@AuthV4AgreementDialog.jsMessage
                            )
                    } else {
                        this.onAgreementFinish(this@AuthV4AgreementDialog.agreedList, this@AuthV4AgreementDialog.jsMessage)
                    }
                }
            }
        }
        webViewDialog = createWebViewDialog(AgreementWebViewCallback())
        webViewDialog.apply {
            // Created only after the listener and scheme fields are set, and made non-cancelable
            // so that a back press cannot close it by itself.
            setCancelable(false)
        }
        // Pages call hiveInterface.postMessage, and each call overwrites jsMessage, so only the
        // last message reaches onAgreementFinish; WebView runs such methods off the main thread.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(message: String) {
                LoggerImpl.dL(AuthV4.TAG, "JS Interface : $message")
                LoggerImpl.dR(AuthV4.TAG, "JS Interface")
                this@AuthV4AgreementDialog.jsMessage = message
            }
        }, "hiveInterface")
    }

    override fun show() {
        currentAgreement?.apply {
            val url = this.url
            // An entry is displayed only when show is true and its URL is non-blank. For example,
            // show = null gives null != false, which is true, so the entry is skipped but still
            // recorded. Skipping calls closeAgreement, which calls show again, so runs of skipped
            // entries recurse.
            if (currentAgreement?.show?.not() != false || url == null || url!!.isNotBlank().not()) {
                destroyParentActivity = false
                closeAgreement()
            } else {
                destroyParentActivity = this@apply.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE
                this@AuthV4AgreementDialog.url = url.toString()
                super.show()
            }
        } ?: run {
            destroyParentActivity = false
            closeAgreement()
        }
    }

    /**
     * Tells the page through backKeyPressed, then needs two presses within 2 s to close. The
     * second press dismisses with the current destroyParentActivity, so closing a REQUIRE entry
     * this way counts as refusal.
     */
    override fun internalBackPressed(): Boolean {
        webView.apply {
            this.loadUrl("javascript:backKeyPressed();")
        }
        return if (backKeyFlag) {
            dismiss()
            true
        } else {
            Toast.makeText(HiveActivity.recentActivity, backKeyText, Toast.LENGTH_SHORT).show()
            backKeyFlag = true
            backKeyHandler.sendEmptyMessageDelayed(0, 2000L)
            true
        }
    }

    interface AuthV4AgreementDialogListener {
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, strHwIds: String)
        fun onAgreementDeny(resultAPI: ResultAPI)
    }

    /**
     * Returns entries in list order and null once they run out. With two entries, successive calls
     * give entry 0 (count 1), then entry 1 (count 2), then null with count staying at 2.
     */
    private fun nextAgreement(): AuthV4Impl.Agreement? {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: $agreementCount")
        val agreement = try {
            if (agreementList.size > agreementCount) agreementList[agreementCount++] else null
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "nextAgreement exception: $e")
            null
        }
        LoggerImpl.d(AuthV4.TAG, "\n$agreement")
        return agreement
    }

    /**
     * Records the current entry if there is one, then applies the next entry's view mode and URL
     * and shows it, or dismisses when no entry is left.
     */
    private fun closeAgreement() {
        if (destroyParentActivity) {
            dismiss()
        } else {
            currentAgreement?.apply {
                agreedList.add(this)
            }
            val agreement = nextAgreement()
            currentAgreement = agreement
            agreement?.apply {
                destroyParentActivity = this.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE
                this@AuthV4AgreementDialog.url = this.url ?: ""
                show()
            } ?: run {
                dismiss()
            }
        }
    }

    override fun dismiss() {
        // Dropping every pending fallback and timeout post first means none of them can call
        // closeAgreement after the dialog is gone.
        mainHandler.removeCallbacksAndMessages(null)
        progressBar?.visibility = View.GONE
        if (webView.isShown)
            webView.stopLoading()
        if (destroyParentActivity) {
            webViewDialog.dismiss()
            // With exit events enabled, a refused REQUIRE entry does not finish the activity here;
            // it is left to the listener's deny.
            if (!ConfigurationImpl.exitEventEnabled) {
                Android.finish()
            }
        } else
            webViewDialog.dismiss()
    }

    companion object {
        /**
         * True means a back press within the last 2 s has already shown the toast.
         */
        private var backKeyFlag = false
    }
}
