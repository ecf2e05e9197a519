/*
 * Passes each MoreGames response unchanged to the wrapped callback, with no parsing.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGames

internal class PromotionNetworkMoreGamesCallback(private val callback: (resp: MoreGames) -> Unit) : (MoreGames) -> Unit {
    override fun invoke(it: MoreGames) {
        callback(it)
    }
}
