/*
 * Each call reflectively creates a new GuestKey request through its public no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestKey

class GuestKeyProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GuestKey::class.java.newInstance()
}
