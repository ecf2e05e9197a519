/*
 * Builds a new UserMe request by reflection through its no-argument constructor on each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMe

internal class UserMeRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UserMe::class.java.newInstance()
    }
}
