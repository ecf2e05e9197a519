/*
 * Produces a new ReviewClick request on each call by reflective no-argument construction through
 * Class.newInstance.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.ReviewClick

class ReviewClickFactory : (() -> ProtocolRequest) {
    override operator fun invoke(): ProtocolRequest {
        return ReviewClick::class.java.newInstance()
    }
}
