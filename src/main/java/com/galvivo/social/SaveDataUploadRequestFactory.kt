/*
 * Builds a new, empty SaveDataUpload request by reflection through its no-argument constructor on
 * each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload

internal class SaveDataUploadRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return SaveDataUpload::class.java.newInstance()
    }
}
