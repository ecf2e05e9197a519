/*
 * Supplies a new GuestStatusSaveData request on each call, built reflectively through its
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData

class GuestStatusSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GuestStatusSaveData::class.java.newInstance()
    }
}
