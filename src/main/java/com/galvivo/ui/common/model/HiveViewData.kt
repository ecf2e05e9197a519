/*
 * Common base for view data: url, postData and optional web clients. HiveUi dispatches on the
 * concrete subclass.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient

import com.galvivo.ui.HiveWebViewClient

abstract class HiveViewData {
    abstract val url: String
    abstract val postData: String
    abstract val webViewClient: HiveWebViewClient?
    abstract val chromeClient: WebChromeClient?
}
