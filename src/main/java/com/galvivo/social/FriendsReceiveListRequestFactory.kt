/*
 * Supplies a new FriendsReceiveList protocol request on each call, built reflectively through its
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList

class FriendsReceiveListRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return FriendsReceiveList::class.java.newInstance()
    }
}
