/*
 * Each call returns a new GuestLogin request, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestLogin

class GuestLoginProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GuestLogin::class.java.newInstance()
}
