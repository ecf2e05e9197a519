/*
 * Supplies a new MessageWrite request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite

class MessageWriteRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MessageWrite::class.java.newInstance()
    }
}
