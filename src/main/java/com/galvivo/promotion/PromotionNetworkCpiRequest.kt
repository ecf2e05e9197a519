/*
 * Creates a fresh Cpi request on each call by reflectively invoking its no-argument constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Cpi

internal class PromotionNetworkCpiRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Cpi::class.java.newInstance()
    }
}
