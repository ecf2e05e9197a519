/*
 * Passes each MoreGamesClick response unchanged to the wrapped callback, with no parsing or
 * checks.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick

internal class PromotionNetworkMoreGamesClickCallback(private val callback: (resp: MoreGamesClick) -> Unit) : (MoreGamesClick) -> Unit {
    override fun invoke(it: MoreGamesClick) {
        callback(it)
    }
}
