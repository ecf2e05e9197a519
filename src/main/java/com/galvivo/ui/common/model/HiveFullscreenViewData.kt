/*
 * Fullscreen load settings. HiveUi checks this type both to request a cleared background and to
 * build HiveFullscreenView.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient

import com.galvivo.ui.HiveWebViewClient

data class HiveFullscreenViewData(
    override val url: String,
    override val postData: String,
    override val webViewClient: HiveWebViewClient?,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
