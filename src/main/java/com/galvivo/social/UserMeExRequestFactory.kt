/*
 * Builds a new UserMeEx request by reflection through its no-argument constructor on each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeEx

internal class UserMeExRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UserMeEx::class.java.newInstance()
    }
}
