/*
 * Builds a new UserEx request by reflection through its no-argument constructor on each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserEx

internal class UserExRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UserEx::class.java.newInstance()
    }
}
