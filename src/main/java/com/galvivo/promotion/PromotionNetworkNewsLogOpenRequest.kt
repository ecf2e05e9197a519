/*
 * Creates a new NewsLogOpenBanner request on each call by reflectively calling its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner

internal class PromotionNetworkNewsLogOpenRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogOpenBanner::class.java.newInstance()
    }
}
