/*
 * Builds a new, empty UsersInfo request by reflection through its no-argument constructor on each
 * call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UsersInfo

internal class UsersInfoRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UsersInfo::class.java.newInstance()
    }
}
