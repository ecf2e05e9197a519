/*
 * Returns a new FriendsRejectRequest on each call, made by reflection on its public no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest

class RejectRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsRejectRequest::class.java.newInstance()
}
