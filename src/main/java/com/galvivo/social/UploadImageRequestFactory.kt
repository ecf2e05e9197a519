/*
 * Builds a new, empty UploadImage request by reflection through its no-argument constructor on
 * each call.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.UploadImage

internal class UploadImageRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UploadImage::class.java.newInstance()
    }
}
