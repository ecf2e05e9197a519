/*
 * Produces a new VideoClose request on each call by reflective no-argument construction through
 * Class.newInstance.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.VideoClose

class VideoCloseFactory : (() -> ProtocolRequest) {
    override operator fun invoke(): ProtocolRequest {
        return VideoClose::class.java.newInstance()
    }
}
