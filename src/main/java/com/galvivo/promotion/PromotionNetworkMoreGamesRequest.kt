/*
 * Creates a new MoreGames request on each call by reflectively calling its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.MoreGames

internal class PromotionNetworkMoreGamesRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGames::class.java.newInstance()
    }
}
