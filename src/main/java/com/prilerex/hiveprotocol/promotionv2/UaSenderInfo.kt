package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * ua/getSenderVid: who invited the current user; read from contentJSONObject ("result_code", "result").
 */
class UaSenderInfo : PromotionV2() {
    class UaSenderInfoResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    lateinit var response: UaSenderInfoResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super builds the request, which then goes to the ua sender path.
        coreRequest.url = UrlManager.PromotionV2.uaSenderInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Built after super.toResponse; reading response before this throws, as it is lateinit.
        response = UaSenderInfoResponse(coreResponse)
    }
}
