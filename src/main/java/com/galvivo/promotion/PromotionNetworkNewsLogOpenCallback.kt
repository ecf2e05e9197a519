/*
 * Passes each NewsLogOpenBanner response unchanged to the wrapped callback, with no parsing or
 * checks.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner

internal class PromotionNetworkNewsLogOpenCallback(private val callback: (resp: NewsLogOpenBanner) -> Unit) : (NewsLogOpenBanner) -> Unit {
    override fun invoke(it: NewsLogOpenBanner) {
        callback(it)
    }
}
