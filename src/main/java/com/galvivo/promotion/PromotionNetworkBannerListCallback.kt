/*
 * Forwards each BannerList response unchanged to the wrapped callback, with no processing.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList

internal class PromotionNetworkBannerListCallback(private val callback: (resp: BannerList) -> Unit) : (BannerList) -> Unit {
    override fun invoke(it: BannerList) {
        callback(it)
    }
}
