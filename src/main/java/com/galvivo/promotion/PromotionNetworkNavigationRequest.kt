/*
 * Creates a new Navigation request on each call by reflectively calling its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation

internal class PromotionNetworkNavigationRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Navigation::class.java.newInstance()
    }
}
