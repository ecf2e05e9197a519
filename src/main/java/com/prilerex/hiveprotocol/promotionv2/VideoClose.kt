package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * video/close: reports a video closed before its end, with type, message and runtime in "promotion".
 */
class VideoClose : PromotionV2() {
    class VideoCloseResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    lateinit var response: VideoCloseResponse
        private set

    override fun toCoreRequest(): Request {
        // The url goes in before super builds the request, so the close report reaches the video
        // close path.
        coreRequest.url = UrlManager.PromotionV2.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Lateinit: reading response earlier throws.
        response = VideoCloseResponse(coreResponse)
    }
}
