/*
 * Produces a new ProfileGetUser request on each call, built reflectively from its public
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

class ProfileGetUserProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = ProfileGetUser::class.java.newInstance()
}
