/*
 * Sends the promotion video-end request by pointing the core request at the video-end URL. It
 * exposes the reply as response once toResponse has run.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VideoEnd : PromotionV2() {
    class VideoEndResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {

    }

    /**
     * This is lateinit and set only in toResponse, so reading it before a reply has been handled
     * throws.
     */
    lateinit var response : VideoEndResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoEnd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoEndResponse(coreResponse)
    }
}
