package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * review-click: reports the button the user chose on the review popup.
 */
class ReviewClick : PromotionV2() {
    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    lateinit var response: ReviewClickResponse
        private set

    init {
        // Done at construction, so the button key is in the body before any toCoreRequest
        // serialises it.
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set after super has read the reply; before that, reading response throws.
        response = ReviewClickResponse(coreResponse)
    }
}
