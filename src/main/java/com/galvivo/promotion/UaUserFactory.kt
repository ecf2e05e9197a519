/*
 * Creates a new UaUser request on each call through its no-argument constructor, reflectively.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.UaUser

class UaUserFactory : (() -> ProtocolRequest) {
    override operator fun invoke(): ProtocolRequest {
        return UaUser::class.java.newInstance()
    }
}
