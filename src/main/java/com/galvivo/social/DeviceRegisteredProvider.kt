/*
 * Returns a new DeviceRegistered request on each call, built reflectively from its public
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered

class DeviceRegisteredProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = DeviceRegistered::class.java.newInstance()
}
