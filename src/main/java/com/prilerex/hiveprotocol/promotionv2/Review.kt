package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Review request; the caller fills the body (user, game and promotion parts).
 */
class Review : PromotionV2() {
    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super runs, so the request it builds carries the review path.
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Until this runs, reading response throws, being an unset lateinit.
        response = ReviewResponse(coreResponse)
    }
}
