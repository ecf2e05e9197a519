/*
 * Builds a new Users request by reflection through its no-argument constructor on each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.Users

internal class UsersRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return Users::class.java.newInstance()
    }
}
