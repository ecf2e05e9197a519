/*
 * Creates a new Init request on each call by reflectively calling its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Init

internal class PromotionNetworkInitRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Init::class.java.newInstance()
    }
}
