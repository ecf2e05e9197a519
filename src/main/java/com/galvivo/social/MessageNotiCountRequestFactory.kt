/*
 * Supplies a new MessageNotiCount request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount

class MessageNotiCountRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MessageNotiCount::class.java.newInstance()
    }
}
