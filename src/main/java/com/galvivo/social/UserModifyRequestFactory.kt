/*
 * Builds a new, empty UserModify request by reflection through its no-argument constructor on each
 * call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserModify

internal class UserModifyRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UserModify::class.java.newInstance()
    }
}
