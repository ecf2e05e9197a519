/*
 * Supplies a new SaveDataDownload request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload

class DownloadSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SaveDataDownload::class.java.newInstance()
    }
}
