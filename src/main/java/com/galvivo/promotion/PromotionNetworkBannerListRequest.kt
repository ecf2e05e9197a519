/*
 * Builds a new BannerList request on each call through its no-argument constructor, found by
 * reflection.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList

internal class PromotionNetworkBannerListRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return BannerList::class.java.newInstance()
    }
}
