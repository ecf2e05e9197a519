/*
 * Reflectively creates a new SocialConnect request per call through its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SocialConnect

class SocialConnectProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SocialConnect::class.java.newInstance()
}
