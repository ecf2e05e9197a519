/*
 * Creates a new VideoEnd request on each call through its no-argument constructor, reflectively.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.promotionv2.VideoEnd

class VideoEndFactory : (() -> ProtocolRequest) {
    override operator fun invoke(): ProtocolRequest {
        return VideoEnd::class.java.newInstance()
    }
}
