/*
 * Parses a Banner response into PromotionBanner objects, then passes the response and the list to
 * the wrapped callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Banner
import com.galvivo.Promotion

internal class PromotionNetworkBannerCallback(private val callback: (resp: Banner, list: ArrayList<Promotion.PromotionBanner>) -> Unit) : (Banner) -> Unit {
    override fun invoke(it: Banner) {
        val list = arrayListOf<Promotion.PromotionBanner>()

        // On failure the callback still runs, with an empty list.
        if (it.response.isSuccess) {
            val bannerJsonArray = it.response.bannerJsonArray

            bannerJsonArray?.let {
                for (i in 0 until it.length()) {
                    // Elements that are not JSON objects give null and are skipped.
                    it.optJSONObject(i)?.apply {
                        list.add(Promotion.PromotionBanner(this))
                    }
                }
            }
        }

        callback(it, list)
    }
}
