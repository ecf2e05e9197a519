/*
 * Supplies a new ProfileGetUser request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

class ProfileGetUserRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return ProfileGetUser::class.java.newInstance()
    }
}
