/*
 * Passes each NewsLogClickBanner response unchanged to the wrapped callback, the same as
 * PromotionNetworkNewsLogClickCallback2.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner

internal class PromotionNetworkNewsLogClickCallback1(private val callback: (resp: NewsLogClickBanner) -> Unit) : (NewsLogClickBanner) -> Unit {
    override fun invoke(it: NewsLogClickBanner) {
        callback(it)
    }
}
