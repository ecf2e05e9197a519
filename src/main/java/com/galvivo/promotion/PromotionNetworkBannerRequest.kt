/*
 * Builds a new Banner request on each call through its no-argument constructor, via reflection.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.Banner

internal class PromotionNetworkBannerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Banner::class.java.newInstance()
    }
}
