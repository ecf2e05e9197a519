/*
 * Supplies a new FriendsFacebookRequest protocol request on each call, built reflectively through
 * its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest

class FriendsFacebookRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return FriendsFacebookRequest::class.java.newInstance()
    }
}
