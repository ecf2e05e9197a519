/*
 * Supplies a new FriendsRequest protocol request on each call, built reflectively through its
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest

class FriendsRequestRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return FriendsRequest::class.java.newInstance()
    }
}
