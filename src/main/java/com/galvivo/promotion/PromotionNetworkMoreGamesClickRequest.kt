/*
 * Creates a new MoreGamesClick request on each call by reflectively calling its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick

internal class PromotionNetworkMoreGamesClickRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGamesClick::class.java.newInstance()
    }
}
