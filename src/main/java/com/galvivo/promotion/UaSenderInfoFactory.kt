package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo

/**
 * Builds a fresh UaSenderInfo request through its no-argument constructor on each call.
 */
class UaSenderInfoFactory : (() -> ProtocolRequest) {
    override operator fun invoke(): ProtocolRequest {
        return UaSenderInfo::class.java.newInstance()
    }
}
