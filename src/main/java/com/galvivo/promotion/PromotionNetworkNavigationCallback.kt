/*
 * Passes each Navigation response unchanged to the wrapped callback, with no parsing.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation

internal class PromotionNetworkNavigationCallback(private val callback: (resp: Navigation) -> Unit) : (Navigation) -> Unit {
    override fun invoke(it: Navigation) {
        callback(it)
    }
}
