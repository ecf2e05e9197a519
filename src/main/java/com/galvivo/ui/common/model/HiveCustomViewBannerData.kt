/*
 * Banner load settings: the web parameters plus a ViewAppearance. In HiveUi.onCreate, this type
 * selects HiveCustomViewBanner.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient

import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.common.view.HiveCustomViewBanner

data class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    override val url: String,
    override val postData: String,
    override val webViewClient: HiveWebViewClient?,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
