/*
 * Returns a new UndefinedRequest on each call, built reflectively through its public no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest

class UndefinedRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = UndefinedRequest::class.java.newInstance()
}
