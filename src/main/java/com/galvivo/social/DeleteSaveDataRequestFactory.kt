/*
 * Supplies a new SaveDataDelete request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete

class DeleteSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SaveDataDelete::class.java.newInstance()
    }
}
