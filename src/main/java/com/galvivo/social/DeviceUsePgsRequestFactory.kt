/*
 * Supplies a new DeviceUsePgs request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs

class DeviceUsePgsRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return DeviceUsePgs::class.java.newInstance()
    }
}
