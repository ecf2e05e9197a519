/*
 * Collects WebViewInfo objects from an Init response, then passes the response, its count and the
 * list to the wrapped callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init

internal class PromotionNetworkInitCallback(private val callback: (resp: Init, count: Int, list: ArrayList<PromotionNetwork.WebViewInfo>) -> Unit) : (Init) -> Unit {
    override fun invoke(it: Init) {
        val list = arrayListOf<PromotionNetwork.WebViewInfo>()

        // There is no success check here, and a null array leaves the list empty.
        val webViewInfoJsonArray = it.response.webViewInfoJsonArray
        webViewInfoJsonArray?.let {
            for (i in 0 until it.length()) {
                it.optJSONObject(i)?.apply {
                    list.add(PromotionNetwork.WebViewInfo(this))
                }
            }
        }

        callback(it, it.response.count, list)
    }
}
